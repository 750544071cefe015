// Stand-in for the renamed OSS SDK upload result; wraps the served SDK's PutObjectResult.
package model;

import com.alibaba.sdk.android.oss.model.PutObjectResult;

public class UploadResultInfo {
    private final PutObjectResult result;

    public UploadResultInfo(PutObjectResult result) {
        this.result = result;
    }
}
