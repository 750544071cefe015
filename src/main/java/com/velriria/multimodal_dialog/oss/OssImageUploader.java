/*
 * Uploads image bytes or a file to an OSS bucket with temporary STS credentials and hands back a
 * presigned GET URL. uploadImage checks the parameters, builds a client and starts an asynchronous
 * put. When the put succeeds, getFileUrl clamps the expiration and presigns the object URL. The
 * outcome goes to callBack.success with the URL, or to callBack.fail. The singleton itself holds
 * no per-upload state.
 */
package com.velriria.multimodal_dialog.oss;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.HttpMethod;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * Singleton, but each upload builds its own OSSClient from the given credentials.
 */
public class OssImageUploader {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile OssImageUploader mInstance;
    private final String TAG = OssImageUploader.class.getName();
    private OssImageUploader() {}

    /**
     * The first check skips the lock once the instance exists. The second, inside the lock, stops
     * two racing threads from each creating one.
     */
    public static OssImageUploader getInstance() {
        if (mInstance == null) {
            synchronized (OssImageUploader.class) {
                if (mInstance == null) {
                    mInstance = new OssImageUploader();
                }
            }
        }
        return mInstance;
    }
    /**
     * callBack must be non-null. Validation failures are reported through it before this method
     * returns, and upload results are reported later from the asynchronous put.
     */
    public void uploadImage(Context context, OssParam parameters, OssUploadCallBack callBack) {
        // If any required value is missing, the upload fails at once without a request.
        if (context == null || parameters == null || TextUtils.isEmpty(parameters.getEndpoint()) ||
                TextUtils.isEmpty(parameters.getAccessKeyId()) || TextUtils.isEmpty(parameters.getAccessKeySecret()) ||
                TextUtils.isEmpty(parameters.getSecurityToken()) || TextUtils.isEmpty(parameters.getBuckName()) || TextUtils.isEmpty(parameters.getObjectKey()) ) {
            callBack.fail(new ClientException("missing oss parameters"), null);
            return;
        }
        // A non-null data array passes this check even when it is empty. The branch below,
        // however, uses data only when it has at least one byte. For example, data = new byte[0]
        // with a file path set uploads from the file path.
        if (parameters.getData() == null && TextUtils.isEmpty(parameters.getFilePath())) {
            callBack.fail(new ClientException("no data or file path to upload"), null);
            return;
        }
        String accessKeyId = parameters.getAccessKeyId();
        String accessKeySecret = parameters.getAccessKeySecret();
        String securityToken = parameters.getSecurityToken();
        // Key ID, secret and token are trimmed, so surrounding whitespace is removed. The
        // endpoint, bucket and object key are passed as given.
        OSSStsTokenCredentialProvider credentials = new OSSStsTokenCredentialProvider(
                accessKeyId.trim(), accessKeySecret.trim(), securityToken.trim());
        // The application context is used rather than the passed one, so the client does not keep
        // an Activity alive.
        Context appContext =context.getApplicationContext();
        // A new client is built for every upload, so the credentials from each call apply only to
        // that call.
        OSSClient ossClient = new OSSClient(appContext,parameters.getEndpoint(), credentials);
        PutObjectRequest request;

            if (parameters.getData() != null && parameters.getData().length > 0) {
                request = new PutObjectRequest(parameters.getBuckName(), parameters.getObjectKey(), parameters.getData());
            } else {
                request = new PutObjectRequest(parameters.getBuckName(),parameters.getObjectKey(),parameters.getFilePath());
            }

        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            }
        });
        // success receives a presigned GET URL that expires, not a permanent object URL.
        ossClient.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // url is null when presigning fails, which is reported as a failure.
                String url = getFileUrl(parameters,ossClient);
                if (url == null) {
                    callBack.fail(new ClientException("presigning the object url failed"), null);
                    return;
                }
                callBack.success(url);
            }
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                // Either exception may be null, depending on whether the failure was client-side
                // or service-side. Both are passed to fail as they are.
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                callBack.fail(clientException,serviceException);
            }

        });
    }

    private String getFileUrl(OssParam parameters,OSSClient ossClient){
        try {
            GeneratePresignedUrlRequest presignRequest = new GeneratePresignedUrlRequest(parameters.getBuckName(), parameters.getObjectKey());
            // expiration is clamped to the range 1800..43200
            if (parameters.getExpiration() == null) {
                parameters.setExpiration(43200L);
            }else {
                if (parameters.getExpiration() < 1800) {
                    parameters.setExpiration(1800L);
                }
                if (parameters.getExpiration()  > 43200) {
                    parameters.setExpiration(43200L);
                }
            }
            // The clamped value is written back into parameters, so the caller's object changes.
            // For example, null becomes 43200, 600 becomes 1800, 3600 stays 3600 and 90000 becomes
            // 43200.
            presignRequest.setExpiration(parameters.getExpiration());
            presignRequest.setMethod(HttpMethod.GET);
            return ossClient.presignConstrainedObjectURL(presignRequest);
        } catch (ClientException e) {
            // A presigning ClientException is printed and turned into a null return, which
            // onSuccess then reports through fail.
            e.printStackTrace();
        }
        return null;
    }
}
