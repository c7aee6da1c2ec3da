/*
 * Adds cover and thumbnail URLs, start and end times as strings, and text.
 */
package app.model;

import java.io.Serializable;

public class ChatRecord extends BaseModel implements Serializable {

    public String coverUrl;

    public String thumbUrl;

    public String startTime;

    public String endTime;

    public String contentText;
}
