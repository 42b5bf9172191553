/*
 * Runs the whole EgUserController and ZenreroUser API against a manager process started from
 * stubs/EgUserManager.java. One process serves the entire class: it is started before the first
 * test, its port is read from its first output line, and it is killed after the last. Users added
 * in one test stay in that process for the others, so each test uses an id of its own. Every test
 * gets a freshly connected controller and checks numeric result codes, with 0 for success and
 * others for each kind of refusal.
 */
package com.zenrero.subscribermanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Date;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Goes through EgUserController and ZenreroUser as a caller would, against the
 * stand-in manager started as the README says.
 */
class SubscriberManagementTest
{
    /**
     * The L matters: daysFromNow(365) gives 31,536,000,000 ms, which would overflow int
     * arithmetic.
     */
    private static final long l_day = 24L * 60 * 60 * 1000;
    /**
     * This process is shared by every test and is destroyed in stopManager.
     */
    private static Process p_manager;
    /**
     * This holds the host:port form that connect is given in most tests.
     */
    private static String s_manager;
    private EgUserController controller;

    @BeforeAll
    static void startManager() throws Exception
    {
        // This builds the path to the launcher of the running JVM, so the child runs on the same
        // Java. Passing a .java file uses the launcher's single-file source mode. The relative
        // path means the tests must run from the project root. Port "0" lets the system pick a
        // free port, and the credentials must match those used in connect.
        final String s_java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Stderr is merged into the stream read below, so the first line of any kind must be the
        // port number, or parseInt fails the whole class.
        p_manager = new ProcessBuilder(s_java, "stubs/EgUserManager.java", "0", "operator", "opsecret")
            .redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(p_manager.getInputStream()));
        // The manager prints its port only after its server has started, so this blocking readLine
        // also waits until it accepts connections; trim drops stray whitespace.
        s_manager = "localhost:" + Integer.parseInt(reader.readLine().trim());
    }

    @AfterAll
    static void stopManager()
    {
        p_manager.destroy();
    }

    @BeforeEach
    void connect()
    {
        this.controller = new EgUserController();
        // Every test starts connected; a non-zero code here fails the test before its own steps
        // run.
        assertEquals(0, this.controller.connect(s_manager, "operator", "opsecret"));
    }

    private static Date daysFromNow(final int i_days)
    {
        return new Date(System.currentTimeMillis() + i_days * l_day);
    }

    private ZenreroUser addUser(final String user_id)
    {
        // The arguments are id, password, mail id, alarm type, pref, mode and valid-till, as the
        // getters in looksAUsersDetailsUp show. Asserting 0 means an id reused across tests would
        // fail here with 3.
        final ZenreroUser user = new ZenreroUser(user_id, "pw", "a.b@example.com", "hi", "n", "t", daysFromNow(30));
        assertEquals(0, this.controller.addUserDetails(user));
        return user;
    }

    @Test
    void connectsWithAManagerUrl()
    {
        // A URL with a scheme and a trailing slash is expected to work just like host:port.
        assertEquals(0, new EgUserController().connect("http://" + s_manager + "/", "operator", "opsecret"));
    }

    @Test
    void addsAUser()
    {
        addUser("adder");
        assertEquals("a.b@example.com", new ZenreroUser("adder").getUserMailId());
        // All four optional details may be null together; compare the 8 expected when only some
        // are blank.
        assertEquals(0, this.controller.addUserDetails(new ZenreroUser("bare", "pw", null, null, null, null, daysFromNow(1))));
    }

    @Test
    void looksAUsersDetailsUp()
    {
        final ZenreroUser added = addUser("Looker");
        // A different case of the id is expected to find the same user, and alarm values come back
        // upper-cased ("hi" becomes "HI").
        final ZenreroUser user = new ZenreroUser("LOOKER");
        assertEquals("a.b@example.com", user.getUserMailId());
        assertEquals("HI", user.getUserAlarmType());
        assertEquals("N", user.getUserAlarmPref());
        assertEquals("T", user.getUserAlarmMode());
        // The field is read directly, which works because the test shares the package; Date.equals
        // compares milliseconds, so the exact instant must come back.
        assertEquals(added.d_user_valid_till, user.getUserValidTill());
        // No registration date was sent, yet one is expected to be set on add.
        assertNotNull(user.getUserRegDate());
    }

    @Test
    void modifiesAUsersDetails()
    {
        final ZenreroUser added = addUser("modifier");
        final ZenreroUser user = new ZenreroUser("modifier");
        user.setUserMailId("new@example.org");
        user.setUserAlarmType("l");
        user.setUserAlarmPref("c");
        user.setUserAlarmMode("h");
        assertEquals(0, this.controller.modifyUserDetails(user));

        final ZenreroUser found = new ZenreroUser("modifier");
        assertEquals("new@example.org", found.getUserMailId());
        assertEquals("L", found.getUserAlarmType());
        assertEquals("C", found.getUserAlarmPref());
        assertEquals("H", found.getUserAlarmMode());
        // Changing the details is expected to leave the subscription end as it was.
        assertEquals(added.d_user_valid_till, found.getUserValidTill());

        // Setting the mail id to null is expected to clear the stored value, not to leave it
        // unchanged.
        user.setUserMailId(null);
        assertEquals(0, this.controller.modifyUserDetails(user));
        assertNull(new ZenreroUser("modifier").getUserMailId());
    }

    @Test
    void modifiesAUsersSubscription()
    {
        addUser("subscriber");
        final Date d_valid_till = daysFromNow(365);
        assertEquals(0, this.controller.modifyUserSubscription(new ZenreroUser("subscriber", d_valid_till)));
        assertEquals(d_valid_till, new ZenreroUser("subscriber").getUserValidTill());
    }

    @Test
    void invalidatesAUser()
    {
        addUser("lapsed");
        // After invalidation the lookup is expected to give "1" for the mail id and alarm mode and
        // no valid-till, instead of the stored details.
        assertEquals(0, this.controller.invalidateUser(new ZenreroUser("lapsed")));
        final ZenreroUser user = new ZenreroUser("lapsed");
        assertEquals("1", user.getUserMailId());
        assertEquals("1", user.getUserAlarmMode());
        assertNull(user.getUserValidTill());
    }

    @Test
    void removesAUser()
    {
        addUser("removed");
        // After removal the lookup gives nulls, including the registration date that add had set.
        assertEquals(0, this.controller.removeUser(new ZenreroUser("removed")));
        final ZenreroUser user = new ZenreroUser("removed");
        assertNull(user.getUserMailId());
        assertNull(user.getUserRegDate());
    }

    @Test
    void disconnectLeavesEveryCallUnanswered()
    {
        // "left" exists before the disconnect, so each 6 below cannot be mistaken for the
        // unknown-user answer 2.
        addUser("left");
        this.controller.disconnect();
        assertEquals(6, this.controller.addUserDetails(new ZenreroUser("other", "pw", daysFromNow(1))));
        assertEquals(6, this.controller.modifyUserDetails(new ZenreroUser("left")));
        assertEquals(6, this.controller.modifyUserSubscription(new ZenreroUser("left", daysFromNow(1))));
        assertEquals(6, this.controller.invalidateUser(new ZenreroUser("left")));
        assertEquals(6, this.controller.removeUser(new ZenreroUser("left")));
    }

    @Test
    void refusesReservedUsers()
    {
        // Neither reserved id was ever added, and casing does not matter, so 12 is expected ahead
        // of the 2 for unknown users, for every operation.
        assertEquals(12, this.controller.addUserDetails(new ZenreroUser("SuperMonitor", "pw", daysFromNow(1))));
        assertEquals(12, this.controller.modifyUserDetails(new ZenreroUser("admin")));
        assertEquals(12, this.controller.modifyUserSubscription(new ZenreroUser("supermonitor", daysFromNow(1))));
        assertEquals(12, this.controller.invalidateUser(new ZenreroUser("admin")));
        assertEquals(12, this.controller.removeUser(new ZenreroUser("SUPERMONITOR")));
        assertEquals(12, this.controller.addUserDetails(new ZenreroUser("Admin", "pw", daysFromNow(1))));
    }

    @Test
    void refusesMissingDetailsWith7()
    {
        // The missing details are an empty id, an empty password or a null valid-till on add, an
        // empty id on modify, and an empty id or null date on a subscription change.
        assertEquals(7, this.controller.addUserDetails(new ZenreroUser("", "pw", daysFromNow(1))));
        assertEquals(7, this.controller.addUserDetails(new ZenreroUser("nopass", "", daysFromNow(1))));
        assertEquals(7, this.controller.addUserDetails(new ZenreroUser("nodate", "pw", null)));
        assertEquals(7, this.controller.modifyUserDetails(new ZenreroUser("")));
        assertEquals(7, this.controller.modifyUserSubscription(new ZenreroUser("", daysFromNow(1))));
        // The cast makes the null argument pick the constructor that takes a Date.
        assertEquals(7, this.controller.modifyUserSubscription(new ZenreroUser("nodate", (Date)null)));
    }

    @Test
    void refusesAMailIdAndAlarmSettingsThatDoNotGoTogetherWith8()
    {
        assertEquals(8, this.controller.addUserDetails(
            new ZenreroUser("halfway", "pw", "a@example.com", "h", "", "t", daysFromNow(1))));
        assertEquals(8, this.controller.addUserDetails(
            new ZenreroUser("nomail", "pw", "", "h", "n", "t", daysFromNow(1))));
    }

    @Test
    void refusesARegistrationDateOnModifyWith10()
    {
        addUser("registered");
        final ZenreroUser user = new ZenreroUser("registered");
        user.setUserRegDate(new Date());
        assertEquals(10, this.controller.modifyUserDetails(user));
    }

    @Test
    void refusesMailIdsAndAlarmSettingsThatFailTheirChecksWith11()
    {
        // These fail by a leading digit, doubled dots, a dot before @ and two @ signs. The mail id
        // is passed as the assertion message so a failure names which one.
        final String[] s_bad_mail_ids = {"1a@example.com", "a..b@example.com", "a.@example.com", "a@b@example.com"};
        for (final String s_mail_id : s_bad_mail_ids)
            assertEquals(11, this.controller.addUserDetails(
                new ZenreroUser("badmail", "pw", s_mail_id, "h", "n", "t", daysFromNow(1))), s_mail_id);
        // Each of these three requests is valid except for one "x", where "h", "n" and "t" pass.
        assertEquals(11, this.controller.addUserDetails(
            new ZenreroUser("badtype", "pw", "a@example.com", "x", "n", "t", daysFromNow(1))));
        assertEquals(11, this.controller.addUserDetails(
            new ZenreroUser("badpref", "pw", "a@example.com", "h", "x", "t", daysFromNow(1))));
        assertEquals(11, this.controller.addUserDetails(
            new ZenreroUser("badmode", "pw", "a@example.com", "h", "n", "x", daysFromNow(1))));

        // "badmodify" was never added, so the 11 shows the format check is expected before the
        // unknown-user answer 2.
        final ZenreroUser user = new ZenreroUser("badmodify");
        user.setUserMailId("a@@example.com");
        assertEquals(11, this.controller.modifyUserDetails(user));
    }

    @Test
    void aWrongLoginIsRefusedWith1AndLeavesTheControllerUnconnected()
    {
        final EgUserController refused = new EgUserController();
        assertEquals(1, refused.connect(s_manager, "operator", "wrong"));
        // The later call gives 6 rather than 2, so a refused login leaves no usable connection.
        assertEquals(6, refused.removeUser(new ZenreroUser("anyone")));
    }

    @Test
    void anUnreachableManagerGives6() throws Exception
    {
        final int i_port;
        // Binding port 0 finds a free port; the socket is closed before connecting, so nothing
        // should listen there when connect tries.
        try (ServerSocket socket = new ServerSocket(0))
        {
            i_port = socket.getLocalPort();
        }
        assertEquals(6, new EgUserController().connect("localhost:" + i_port, "operator", "opsecret"));
    }

    @Test
    void theManagerAnswers2ForAnUnknownUserAnd3ForATakenId()
    {
        addUser("Taken");
        // "Taken" and "TAKEN" count as the same id, and empty strings for all four details pass
        // the checks, so the manager's 3 is what comes back.
        assertEquals(3, this.controller.addUserDetails(
            new ZenreroUser("TAKEN", "pw", "", "", "", "", daysFromNow(1))));

        final ZenreroUser unknown = new ZenreroUser("unknown");
        unknown.setUserMailId("a@example.com");
        // Each of the four operations on an id never added is expected to give 2.
        assertEquals(2, this.controller.modifyUserDetails(unknown));
        assertEquals(2, this.controller.modifyUserSubscription(new ZenreroUser("unknown", daysFromNow(1))));
        assertEquals(2, this.controller.invalidateUser(new ZenreroUser("unknown")));
        assertEquals(2, this.controller.removeUser(new ZenreroUser("unknown")));
    }
}
