package com.galnetra.magic.live.base;

/**
 * Callback for one request's outcome; loadSuccess, loadFail and loadException report the result,
 * showLoading the waiting state.
 */
public interface BaseResponseHandleCallback<T> {
    /**
     * 请求成功
     *
     * @param data 请求返回的数据
     */
    void loadSuccess(T data);

    /**
     * 请求失败
     *
     * @param msg 错误信息
     */
    void loadFail(String msg);

    /**
     * 请求异常
     *
     * @param e 异常
     */
    void loadException(Throwable e);

    /**
     * 显示loading
     */
    void showLoading();
}
