/*
 * Adds a source name and a source tag to the base title and flag.
 */
package app.model;

import java.io.Serializable;

public class TitledModel extends BaseModel implements Serializable {

	public String sourceName;
	
	public String sourceTag;
}
