/* Stand-in for the Aliyun OSS Android SDK's BucketTask (see OssTask). */
package oss;

public class BucketTask extends OssTask {

    public BucketTask(String bucket) {
        super(bucket);
    }
}
