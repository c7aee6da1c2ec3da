/*
 * Stand-in for the Aliyun OSS Android SDK's CompleteUploadTask: joins the sent parts, in part-number
 * order, into the object (see OssTask).
 */
package oss;

import com.aliyun.android.oss.model.Part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Asks the backend to join an upload's parts: getResult sorts a copy of the parts by number and
 * posts one "number eTag" line each.
 */
public class CompleteUploadTask extends OssTask {

    private final String key;
    private final String uploadId;
    private final List<Part> parts;

    public CompleteUploadTask(String bucket, String key, String uploadId, List<Part> parts) {
        super(bucket);
        this.key = key;
        this.uploadId = uploadId;
        this.parts = parts;
    }

    /** The whole object's eTag. */
    public String getResult() {
        List<Part> sorted = new ArrayList<Part>(parts);
        Collections.sort(sorted, new Comparator<Part>() {
            public int compare(Part a, Part b) {
                return a.getPartNumber() - b.getPartNumber();
            }
        });
        StringBuilder list = new StringBuilder();
        for (Part p : sorted)
            list.append(p.getPartNumber()).append(' ').append(p.getEtag()).append('\n');
        try {
            return call("POST", key, "uploadId=" + uploadId, list.toString().getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
