// Stand-in for the renamed OSS SDK completion callback (OSSCompletedCallback); client.OssClient
// hands the served com.aliyun.dpa:oss-android-sdk's results on to it.
package callback;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

public interface UploadCallback<Req, Res> {
    void onSuccess(Req request, Res result);

    void onFailure(Req request, ClientException clientException, ServiceException serviceException);
}
