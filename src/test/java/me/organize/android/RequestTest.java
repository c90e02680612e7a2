/*
 * Runs login requests through TalledexRequestManager against the replacement server after setting
 * up the API info. Each outcome is logged into one string, so order and content are checked in a
 * single comparison. The second test checks the client wrapped by IgnoreSSLSocketFactory: it
 * completes a request when the server is named by the host its certificate gives, and fails with
 * SSLException when the server is named by its raw address.
 */
package me.organize.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import me.organize.android.api.IgnoreSSLSocketFactory;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.TalledexRequestManager;

@RunWith(AppTestRunner.class)
public class RequestTest {
    /**
     * Outcomes in arrival order, each closed by a semicolon; the until conditions read it.
     */
    private final StringBuilder results = new StringBuilder();
    private final TalledexRequestManager.Callback callback = new TalledexRequestManager.Callback() {
        public void requestSucceed(Request request, Bundle resultData) {
            results.append("finished;");
        }

        public void requestFailed(Request request, String message, int errorCode) {
            results.append(errorCode).append(' ').append(message).append(';');
        }
    };

    @Test
    public void loginRequestReachesItsOperationAndReportsTheStatus() throws Exception {
        Host.server().addUser("rita@example.org", "secret", "Rita", "Request");
        // The setup callback appends its success flag, so any text means setup has answered.
        OrganizeManager.getInstance().setupApiInfoIfRequired((succeed, exception) -> results.append(succeed).append(';'));
        Host.until(() -> results.length() > 0);
        TalledexRequestManager manager = TalledexRequestManager.from(RuntimeEnvironment.getApplication());
        manager.startRequest(TalledexRequestFactory.loginRequest("rita@example.org", "wrong"), callback);
        // '.+' needs text after the setup entry, so this waits until the wrong password has been
        // reported, as in 'true;401 ...;'.
        Host.until(() -> results.toString().matches("true;.+;"));
        manager.startRequest(TalledexRequestFactory.loginRequest("rita@example.org", "secret"), callback);
        Host.until(() -> results.toString().endsWith("finished;"));
        assertEquals("true;401 Wrong email address or password.;finished;", results.toString());
        // Only the successful login stores a current user.
        assertEquals("rita@example.org", DatabaseManager.getInstance().getCurrentUser().getMail());
    }

    @Test
    public void wrappedClientReachesTheServerOnlyByTheNameItsCertificateGives() throws Exception {
        // Raw address of the same server, used without its name.
        String address = Host.server().address;
        HttpGet byName = new HttpGet("https://www.docs-vault.example/apiinfo");
        assertEquals(200, IgnoreSSLSocketFactory.wrappedClient(new DefaultHttpClient()).execute(byName).getStatusLine().getStatusCode());
        HttpClient client = IgnoreSSLSocketFactory.wrappedClient(new DefaultHttpClient());
        assertThrows(SSLException.class, () -> client.execute(new HttpGet("https://" + address + "/apiinfo")));
    }
}
