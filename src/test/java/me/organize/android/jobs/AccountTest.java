package me.organize.android.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import me.organize.android.AppTestRunner;
import me.organize.android.Host;
import me.organize.android.view.activities.HomeActivity;

@RunWith(AppTestRunner.class)
public class AccountTest {
    @Test
    public void signInOpensHome() throws Exception {
        Host.server().addUser("anna@example.org", "secret", "Anna", "Berg");
        HomeActivity home = Host.signIn("anna@example.org", "secret");
        assertTrue(home != null);
    }
}
