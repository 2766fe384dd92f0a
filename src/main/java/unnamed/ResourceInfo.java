/*
 * Plain holder for one resource's name, size, offset, type and compression flag.
 */
package unnamed;

final class ResourceInfo {
	String name;
	int size;
	int offset;
	byte type;
	boolean compressed;
	
	ResourceInfo() {
		super();
	}
}
