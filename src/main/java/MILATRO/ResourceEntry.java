package MILATRO;

class ResourceEntry {

	public String fileName;
	public int length;
	public byte[] data;

	// owning midlet
	private final AppMOS owner;


	private ResourceEntry(AppMOS appMOS) {
		this.owner = appMOS;
	}

	ResourceEntry(AppMOS appMOS, AppMOS$1 nestedClass1) {
		this(appMOS);
	}

}
