// Stand-in for the renamed OSS SDK progress callback (OSSProgressCallback); client.OssClient
// forwards the served SDK's progress to it.
package callback;

public interface UploadProgressListener<Req> {
    void onProgress(Req request, long currentSize, long totalSize);
}
