/*
 * Goes once through every operation of the library against a manager (or its stand-in).
 * Run: java -cp target/classes examples/SubscriberExample.java HOST:PORT USER PASSWORD
 */

import com.zenrero.subscribermanagement.EgUserController;
import com.zenrero.subscribermanagement.ZenreroUser;
import java.util.Date;

public class SubscriberExample
{
    public static void main(final String[] args)
    {
        // Milliseconds in a day, 86,400,000; the L keeps every product below in long arithmetic,
        // since 30 days is already 2,592,000,000 ms, past the int maximum.
        final long l_day = 24L * 60 * 60 * 1000;
        final EgUserController controller = new EgUserController();
        // The arguments are HOST:PORT, user and password, as in the run line; the printed code is
        // 0 on success, and the test suite expects 1 for a wrong login and 6 for an unreachable
        // manager.
        System.out.println("connect: " + controller.connect(args[0], args[1], args[2]));

        final ZenreroUser user = new ZenreroUser("Alice", "secret", "alice@example.com", "hi", "n", "t",
            new Date(System.currentTimeMillis() + 30 * l_day));
        System.out.println("addUserDetails: " + controller.addUserDetails(user));

        // This ZenreroUser is built from the id alone, and the test suite expects it to carry the
        // stored details even though the id was added as "Alice", with the alarm values in upper
        // case.
        final ZenreroUser added = new ZenreroUser("alice");
        System.out.println("  mail id: " + added.getUserMailId());
        System.out.println("  alarm type: " + added.getUserAlarmType());
        System.out.println("  alarm pref: " + added.getUserAlarmPref());
        System.out.println("  alarm mode: " + added.getUserAlarmMode());
        System.out.println("  valid till: " + added.getUserValidTill());
        System.out.println("  registered: " + added.getUserRegDate());

        final ZenreroUser details = new ZenreroUser("alice");
        details.setUserMailId("alice@example.org");
        details.setUserAlarmType("l");
        details.setUserAlarmPref("c");
        details.setUserAlarmMode("h");
        System.out.println("modifyUserDetails: " + controller.modifyUserDetails(details));
        // Each read-back uses a fresh ZenreroUser, so the printed value does not come from the
        // details object set above.
        System.out.println("  mail id: " + new ZenreroUser("alice").getUserMailId());

        System.out.println("modifyUserSubscription: "
            + controller.modifyUserSubscription(new ZenreroUser("alice", new Date(System.currentTimeMillis() + 365 * l_day))));
        System.out.println("  valid till: " + new ZenreroUser("alice").getUserValidTill());

        System.out.println("invalidateUser: " + controller.invalidateUser(new ZenreroUser("alice")));
        System.out.println("  mail id: " + new ZenreroUser("alice").getUserMailId());

        System.out.println("removeUser: " + controller.removeUser(new ZenreroUser("alice")));
        System.out.println("  mail id: " + new ZenreroUser("alice").getUserMailId());

        controller.disconnect();
        // The test suite expects 6 from every operation once the controller is disconnected.
        System.out.println("disconnected; removeUser now gives: " + controller.removeUser(new ZenreroUser("alice")));
    }
}
