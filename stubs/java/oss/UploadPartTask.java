/* Stand-in for the Aliyun OSS Android SDK's UploadPartTask: sends one part (see OssTask). */
package oss;

import com.aliyun.android.oss.model.Part;

public class UploadPartTask extends OssTask {

    private final String key;
    private final String uploadId;
    private final Part part;

    public UploadPartTask(String bucket, String key, String uploadId, Part part) {
        super(bucket);
        this.key = key;
        this.uploadId = uploadId;
        this.part = part;
    }

    /** The part's eTag as the server gives it. */
    public String getResult() {
        return call("PUT", key, "partNumber=" + part.getPartNumber() + "&uploadId=" + uploadId, part.getData());
    }
}
