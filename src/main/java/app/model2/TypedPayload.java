/*
 * Pairs an int type code with any data object, both fixed at construction.
 */
package app.model2;

public class TypedPayload {

	private int type;
	private Object data;

	public TypedPayload(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

}
