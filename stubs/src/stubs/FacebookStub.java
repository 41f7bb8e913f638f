package stubs;

/** STAND-IN: the Facebook part of the stand-in server (see StubServer). */
public class FacebookStub {

	public static void register(StubServer server) {
	}
}
