package com.galnetra.magic.live.transfer.network;

/**
 * Dart's JSON answer to a transfer request, read by Gson: {"success": ..., "msg": ..., "data": ...}.
 */
public class TransferResponse<T> {
    /**
     * Gson fills the public fields; success stays false when the JSON lacks it.
     */
    public boolean success;
    public String msg;
    public T data;

    public boolean isSuccess() {
        return success;
    }
}
