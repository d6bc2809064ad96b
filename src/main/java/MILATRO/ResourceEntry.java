/*
 * Holds one named byte block read from a packed resource file.
 */
package MILATRO;

class ResourceEntry {

	public String fileName;
	public int length;
	public byte[] data;

	// owning midlet
	private final AppMOS owner;


	ResourceEntry(AppMOS appMOS) {
		this.owner = appMOS;
	}

}
