// Stand-in for the renamed OSS SDK client: a thin layer handing each call on to the served
// com.aliyun.dpa:oss-android-sdk OSSClient, which talks only to the endpoint it is given.
package client;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import auth.CredentialsHolder;
import callback.UploadCallback;
import model.PresignRequest;
import model.UploadRequest;
import model.UploadResultInfo;

public class OssClient {
    private final OSSClient client;

    public OssClient(Context context, String endpoint, CredentialsHolder credentials) {
        client = new OSSClient(context, endpoint, new OSSStsTokenCredentialProvider(
                credentials.accessKeyId, credentials.accessKeySecret, credentials.securityToken));
    }

    /**
     * Uploads on the SDK's own thread and reports there.
     */
    public void asyncUpload(UploadRequest request, UploadCallback<UploadRequest, UploadResultInfo> callback) {
        client.asyncPutObject(request.toPutObjectRequest(), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putRequest, PutObjectResult result) {
                callback.onSuccess(request, new UploadResultInfo());
            }

            @Override
            public void onFailure(PutObjectRequest putRequest, ClientException clientException,
                                  ServiceException serviceException) {
                callback.onFailure(request, clientException, serviceException);
            }
        });
    }

    /**
     * A URL signed for the request's method that stays valid for its expiration in seconds.
     */
    public String presignPublicURL(PresignRequest request) throws ClientException {
        return client.presignConstrainedObjectURL(new GeneratePresignedUrlRequest(
                request.bucket, request.key, request.expiration, request.method));
    }
}
