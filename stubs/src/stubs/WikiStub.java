package stubs;

/** STAND-IN: the Wiki part of the stand-in server (see StubServer). */
public class WikiStub {

	public static void register(StubServer server) {
	}
}
