// Stand-in for the renamed OSS SDK upload request; builds the served SDK's PutObjectRequest.
package model;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import callback.UploadProgressListener;

public class UploadRequest {
    public UploadProgressListener<UploadRequest> progressListener;
    private final PutObjectRequest request;

    public UploadRequest(byte[] data, String bucket, String key) {
        request = new PutObjectRequest(bucket, key, data);
    }

    public UploadRequest(String bucket, String key, String filePath) {
        request = new PutObjectRequest(bucket, key, filePath);
    }

    /**
     * The served SDK's request, with the progress listener attached.
     */
    public PutObjectRequest toPutObjectRequest() {
        if (progressListener != null) {
            request.setProgressCallback((r, current, total) -> progressListener.onProgress(this, current, total));
        }
        return request;
    }
}
