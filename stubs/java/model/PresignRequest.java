// Stand-in for the renamed OSS SDK presign request (GeneratePresignedUrlRequest): bucket, key,
// validity in seconds and HTTP method.
package model;

import com.alibaba.sdk.android.oss.common.HttpMethod;

public class PresignRequest {
    public final String bucket;
    public final String key;
    public long expiration;
    public HttpMethod method;

    public PresignRequest(String bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }
}
