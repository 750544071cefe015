package com.velriria.multimodal_dialog.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

/**
 * Result of an image upload: the presigned URL of the object, or the client/service failure.
 */
public interface OssUploadCallBack {
    void success(String url);

    void fail(ClientException clientException, ServiceException serviceException);
}
