/*
 * Serializable base holding a title and a selected flag that starts false.
 */
package app.model;

import java.io.Serializable;

public class BaseModel implements Serializable {
	
	public String title;
	
	public boolean selected = false;
}
