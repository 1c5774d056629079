// Stand-in servers for the test run: starts stubs.server.StubServer before the first test, seeded anew for each.
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
    }

    @Override
    public void testStarted(Description description) throws Exception {
        StubServer.reset();
    }
}
