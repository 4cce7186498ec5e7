/*
 * Plain holder with public fields and no behaviour of its own. The first group carries connection,
 * credential and path settings, and the second carries the runtime objects of an upload. Both OSS
 * and S3 client objects have fields here, so one instance can hold either kind of storage.
 * Anything that shares the instance sees every change at once.
 */
package com.example.oss_flutter;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;

import io.flutter.plugin.common.EventChannel;

/**
 * One upload client, keyed by id: the settings init reads, and the state its handler keeps.
 */
public class OssModel {
    public String id;
    public String accessKeyId;
    public String accessKeySecret;
    public String bucketName;
    public String endPoint;
    public String uploadPath;
    public boolean pathStyle;
    public boolean stsToken;
    public String expiration;
    public String securityToken;
    public String protocol;
    public String storageClass;

    public EventChannel.EventSink events;
    public String fileId;
    public OSSClient ossClient;
    public OSSAsyncTask<?> task;
    public AmazonS3 amazonS3;
    public TransferUtility transferUtility;
    public int transferObserverId;
    public String awsSaveKey;
}
