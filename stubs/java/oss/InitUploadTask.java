/* Stand-in for the Aliyun OSS Android SDK's InitUploadTask: starts a multipart upload (see OssTask). */
package oss;

public class InitUploadTask extends OssTask {

    private final String key;

    public InitUploadTask(String bucket, String key) {
        super(bucket);
        this.key = key;
    }

    /** The new upload's id. */
    public String getResult() {
        return call("POST", key, "uploads", null);
    }
}
