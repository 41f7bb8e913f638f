package stubs;

/** STAND-IN: the Twitter part of the stand-in server (see StubServer). */
public class TwitterStub {

	public static void register(StubServer server) {
	}
}
