/*
 * Client for a remote user-management servlet. connect logs in with an id and password and records
 * the returned status. The add, modify, subscription, invalidate and remove operations each
 * validate a ZenreroUser, pack its fields into a Vector and post it. Every request opens a fresh
 * HttpURLConnection to the servlet path, writes the string "EgUserController" and then the Vector
 * as serialized objects, and reads one Integer status back through a filtered ObjectInputStream.
 * The manager host and servlet path are static, so one connect call sets the address for all
 * instances, including the lookup ZenreroUser performs, while the connection status is kept per
 * instance. connect must have returned 0 on this instance before any other operation sends
 * anything; otherwise they return 6, which is also the result of any exception.
 */
package com.zenrero.subscribermanagement;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class EgUserController
{
    /**
     * Host part of the manager URL as left by connect's trimming. It is static, so every instance
     * shares it, and modifyUserDetails reads it again to rebuild the path.
     */
    private static String s_mgr_url = "";
    /**
     * Status from the last connect call. Only 0 lets operations send requests, and it starts at 6,
     * so a new controller behaves as not connected until connect succeeds.
     */
    private int i_connect = 6;
    /**
     * Full servlet address built by connect and cleared by disconnect. It is static so ZenreroUser
     * can reach it through getManagerComponentURL on a freshly created controller.
     */
    private static String s_mgr_servlet_path = "";
    /**
     * Overwritten by each request, so these two fields hold only the most recent connection of
     * this instance.
     */
    URL url = null;
    HttpURLConnection urlconn = null;

    /**
     * Wraps the response body for reading. The filter accepts only the listed JDK types and
     * rejects every other class through the trailing "!*". A response holding anything else fails
     * with an exception when readObject runs, which every caller turns into status 6.
     */
    private static ObjectInputStream openResponseStream(final HttpURLConnection conn) throws IOException
    {
        final ObjectInputStream ois = new ObjectInputStream(conn.getInputStream());
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
            "java.lang.String;java.lang.Integer;java.lang.Number;java.util.Date;java.util.Vector;java.lang.Object;!*"));
        return ois;
    }

    /**
     * This method adds Zenrero user to Zenrero
     * @param user zenrero user to be added
     * @return integer status codes
     */
    public int addUserDetails(final ZenreroUser user)
    {
        int i_stat_code = 0;
        final Vector v_user_details = new Vector();
        try 
        {
            // Only a controller whose last connect returned 0 sends anything; otherwise the else
            // branch yields 6 without touching the network.
            if (this.i_connect == 0)
            {
                // Reserved ids are refused with 12 in any letter case, e.g. "SuperMonitor" or
                // "ADMIN". A null id skips this test and is answered with 7 just below.
                if (user.s_user_id != null && 
                    (user.s_user_id.toUpperCase().equals("SUPERMONITOR") || user.s_user_id.equalsIgnoreCase("admin")))
                    return 12;
                else
                {
                    if (user.s_user_id == null || user.s_user_id.equals(""))
                        return 7;
                    v_user_details.addElement(user.s_user_id.toLowerCase());        // user id accepted in all lowercase
                }

                // The password is required here and a missing one returns 7, unlike
                // modifyUserDetails, which sends it even when null or empty.
                if (user.s_user_pass == null || user.s_user_pass.equals(""))
                    return 7;
                else
                    v_user_details.addElement(user.s_user_pass);

                // Every user added or modified through this class gets the fixed type "Monitor" in
                // the third slot.
                v_user_details.addElement("Monitor");

                if(user.s_user_mailid != null && !user.s_user_mailid.equals("") && (user.s_user_alarm_type == null
                    || user.s_user_alarm_type.equals("") || user.s_user_alarm_pref == null || 
                    user.s_user_alarm_pref.equals("") || user.s_user_alarm_mode == null || user.s_user_alarm_mode.equals("")))
                    return 8;

                // The reverse rule: any alarm field set while the mail id is missing also returns
                // 8. After both checks, either all four fields are present or none are.
                if(((user.s_user_alarm_type != null && !user.s_user_alarm_type.equals("")) || 
                    (user.s_user_alarm_pref != null && !user.s_user_alarm_pref.equals("")) || 
                    (user.s_user_alarm_mode != null && !user.s_user_alarm_mode.equals("")))
                    && (user.s_user_mailid == null || user.s_user_mailid.equals("")))
                    return 8;

                // Each optional field keeps its slot as an empty string when absent, so the Vector
                // has the same positions whatever was supplied.
                if (user.s_user_mailid == null || user.s_user_mailid.equals(""))
                    v_user_details.addElement("");
                else
                {
                    // A mail id that fails checkUserMailId returns 11; a valid one is sent
                    // unchanged, without case folding.
                    if(user.s_user_mailid == null || !checkUserMailId(user.s_user_mailid))
                        return 11;
                    else
                        v_user_details.addElement(user.s_user_mailid);
                }

                // Alarm type, preference and mode are each validated against a fixed set and
                // stored upper-cased, so "hl" is sent as "HL"; a value outside the set returns 11.
                if (user.s_user_alarm_type == null || user.s_user_alarm_type.equals(""))
                    v_user_details.addElement("");
                else
                {
                    if(user.s_user_alarm_type == null || !checkUserAlarmType(user.s_user_alarm_type))
                        return 11;
                    else
                        v_user_details.addElement(user.s_user_alarm_type.toUpperCase());
                }

                if (user.s_user_alarm_pref == null || user.s_user_alarm_pref.equals(""))
                    v_user_details.addElement("");
                else
                {
                    if(user.s_user_alarm_pref == null || !checkUserAlarmPref(user.s_user_alarm_pref))
                        return 11;
                    else
                        v_user_details.addElement(user.s_user_alarm_pref.toUpperCase());
                }

                if (user.s_user_alarm_mode == null || user.s_user_alarm_mode.equals(""))
                    v_user_details.addElement("");
                else
                {
                    if(user.s_user_alarm_mode == null || !checkUserAlarmMode(user.s_user_alarm_mode))
                        return 11;
                    else
                        v_user_details.addElement(user.s_user_alarm_mode.toUpperCase());
                }

                // The validity date is required (7), while the registration date that follows is
                // sent as given, possibly null.
                if(user.d_user_valid_till == null)
                    return 7;
                else
                    v_user_details.addElement(user.d_user_valid_till);

                v_user_details.addElement(user.d_user_reg_date);
                // The last element names the operation. A complete add payload has ten entries:
                // id, password, type, mail, alarm type, preference, mode, valid-till, registration
                // date and "add".
                v_user_details.addElement("add");

                // setDoOutput makes the request carry a body, so HttpURLConnection sends it as a
                // POST. Caching is turned off so the reply always comes from the server;
                // setDefaultUseCaches also changes the default for URLConnections created
                // afterwards.
                url = new URL(s_mgr_servlet_path);
                this.urlconn = (HttpURLConnection) this.url.openConnection();
                this.urlconn.setDoOutput(true);
                this.urlconn.setUseCaches(false);
                this.urlconn.setDefaultUseCaches(false);

                // The first object names the calling class and the second carries the payload.
                // Closing the stream finishes the request body before the response is read.
                ObjectOutputStream oos = new ObjectOutputStream(this.urlconn.getOutputStream());
                oos.writeObject("EgUserController");
                oos.writeObject(v_user_details);
                oos.close();

                ObjectInputStream ois = openResponseStream(this.urlconn);
                // The reply must be a single Integer; another type raises a ClassCastException,
                // which is caught as 6. Any code the server returns is passed through unchanged.
                i_stat_code = (Integer)ois.readObject();
                ois.close();
                this.urlconn.disconnect();
            }
            else
                i_stat_code = 6;
        }
        catch (Exception e)
        {
            // Any failure, such as a null user, a malformed path or an I/O error, is printed and
            // reported as 6, the same code as not connected.
            System.out.println("EXCEPTION in addUserDetails method is " + e.toString());
            e.printStackTrace();
            i_stat_code = 6;
        }

        return i_stat_code;
    }

    /**
     * Accepts "H" or "T" in either case; the callers pass only non-empty values, so the argument
     * is never null here.
     */
    private boolean checkUserAlarmMode(final String user_alarm_mode)
    {
        final String[] s_user_mode = new String[] {"H", "T"};
        boolean b_on = false;
        for(int i=0; i<s_user_mode.length; i++)
        {
            if(user_alarm_mode.toUpperCase().equals(s_user_mode[i]))
                b_on = true;
        }

        return b_on;
    }

    /**
     * Accepts "N" or "C" in either case, with the same non-empty precondition as the mode check.
     */
    private boolean checkUserAlarmPref(final String user_alarm_pref)
    {
        final String[] s_user_pref = new String[] {"N", "C"};
        boolean b_on = false;   
        for(int i=0; i<s_user_pref.length; i++)
        {
            if(user_alarm_pref.toUpperCase().equals(s_user_pref[i]))
                b_on = true;
        }

        return b_on;
    }

    private boolean checkUserAlarmType(final String user_alarm_type)
    {
        final String[] s_alarm_type = new String[] {"H", "I", "L", "HI", "IL", "HL", "IH", "LI", "LH", "ILH", "IHL", "HLI", "HIL", "LHI", "LIH"};
        boolean b_on = false;
        for(int i=0; i<s_alarm_type.length; i++)
        {
            if(user_alarm_type.toUpperCase().equals(s_alarm_type[i]))
                b_on = true;
        }

        return b_on;
    }

    private boolean checkUserMailId(final String user_mail_id)
    {
        final String s_invalid_chars = "`~!#$%^&*()+={}[]:;,\\|?\"'/<>";

        final String[] s_invalid_leading_chars = new String[]
        {
            "0","1","2","3","4","5","6","7","8","9"
        };
        final char ch_dot = '.';
        final char ch_at = '@';

        for (int i = 0; i < s_invalid_chars.length(); i++)
        {
            if (user_mail_id.indexOf(s_invalid_chars.charAt(i)) > -1)
                return false;
        }

        // A leading whitespace character trims to an empty string and so never matches a digit.
        final String leading_str = " " + user_mail_id.charAt(0);
        for (int i = 0; i < s_invalid_leading_chars.length; i++)
        {
            if (s_invalid_leading_chars[i].equals(leading_str.trim()))
                return false;
        }

        if (user_mail_id.charAt(0) == ch_dot || 
            user_mail_id.charAt(user_mail_id.length() - 1) == ch_dot)
            return false;

        if (user_mail_id.charAt(0) == ch_at || 
            user_mail_id.charAt(user_mail_id.length() - 1) == ch_at)
            return false;

        // the last character is neither '.' nor '@', so charAt(i + 1) stays in range
        int i_at_count = 0;
        for (int i = 0; i < user_mail_id.length(); i++)
        {
            if (user_mail_id.charAt(i) == ch_at)
                i_at_count = i_at_count + 1;                
            if (user_mail_id.charAt(i) == ch_dot && user_mail_id.charAt(i + 1) == ch_dot)
                return false;                
            if (user_mail_id.charAt(i) == ch_at && user_mail_id.charAt(i + 1) == ch_at)
                return false; 
            if (user_mail_id.charAt(i) == ch_dot && user_mail_id.charAt(i + 1) == ch_at)
                return false; 
            if (user_mail_id.charAt(i) == ch_at && user_mail_id.charAt(i + 1) == ch_dot)
                return false; 
        }

        // The count covers the whole string, so "ab" with no '@' fails here as well as "a@b@c".
        if (i_at_count != 1)
            return false;

        return true;
    }
    /**
     * This method connects to the Zenrero manager for Zenrero user operations
     * @param manager_url Manager URL
     * @param user_id user id used to connect
     * @param user_pass password used to connect
     * @return Integer status codes
     */
    public int connect(String manager_url, final String user_id, final String user_pass)
    {
        final Vector v_connect = new Vector();
        v_connect.addElement(user_id);
        v_connect.addElement(user_pass);

        try 
        {
            if (manager_url.lastIndexOf("/") == manager_url.length() - 1)
                manager_url = manager_url.substring(0, manager_url.length() - 1);
            if (manager_url.indexOf("/") > 0)
                manager_url = manager_url.substring(manager_url.lastIndexOf("/") + 1);

            // The static path is set before the request, so it keeps the new address even if the
            // login below fails.
            EgUserController.s_mgr_url = manager_url;
            EgUserController.s_mgr_servlet_path = "http://" + EgUserController.s_mgr_url + "/final/servlet/EgUserManager";

            url = new URL(s_mgr_servlet_path);
            this.urlconn = (HttpURLConnection) this.url.openConnection();
            this.urlconn.setDoOutput(true);
            this.urlconn.setUseCaches(false);
            this.urlconn.setDefaultUseCaches(false);

            ObjectOutputStream oos = new ObjectOutputStream(this.urlconn.getOutputStream());
            oos.writeObject("EgUserController");
            // The login payload is just the id and then the password, in that order.
            oos.writeObject(v_connect);
            oos.close();

            ObjectInputStream ois = openResponseStream(this.urlconn);
            // The returned Integer becomes this controller's connection state, and only 0 unlocks
            // the other operations.
            this.i_connect = (Integer)ois.readObject();
            ois.close();
            this.urlconn.disconnect();
        }
        catch(FileNotFoundException e)
        {
            // HttpURLConnection raises FileNotFoundException for HTTP 404 or 410 responses; this
            // is recorded as not connected.
            this.i_connect = 6;
        }
        catch (Exception e)
        {
            System.out.println("EXCEPTION in connect method is " + e.toString());
            e.printStackTrace();
            this.i_connect = 6;
        }

        return i_connect;
    }

    /**
     * Clears the shared address for every instance and marks this one as not connected. Later
     * operations on it return 6, and ZenreroUser lookups can no longer build a URL.
     */
    public void disconnect()
    {
        EgUserController.s_mgr_url = "";
        EgUserController.s_mgr_servlet_path = "";
        this.i_connect = 6;
    }

    /**
     * Returns the static path, so a newly created controller, as used by ZenreroUser, sees the
     * address set by an earlier connect. The result is empty before connect or after disconnect.
     */
    protected String getManagerComponentURL()
    {
        return EgUserController.s_mgr_servlet_path;
    }

    /**
     * This method invalidates Zenrero user from Zenrero
     * @param user zenrero user to be invalidated
     * @return integer status codes
     */
    public int invalidateUser(final ZenreroUser user)
    {
        int i_stat_code = 0;
        final Vector v_user_details = new Vector();
        try 
        {
            if (this.i_connect == 0)
            {
                if (user.s_user_id != null && 
                    (user.s_user_id.toUpperCase().equals("SUPERMONITOR") || user.s_user_id.equalsIgnoreCase("admin")))
                    return 12;

                // A null id passes the reserved-id test and then throws here, which the catch
                // turns into 6; an empty id is sent as is.
                v_user_details.addElement(user.s_user_id.toLowerCase());        // user id accepted in all lowercase
                // The payload has two entries: the lower-cased id and "invalidate".
                v_user_details.addElement("invalidate");

                url = new URL(s_mgr_servlet_path);
                this.urlconn = (HttpURLConnection) this.url.openConnection();
                this.urlconn.setDoOutput(true);
                this.urlconn.setUseCaches(false);
                this.urlconn.setDefaultUseCaches(false);

                ObjectOutputStream oos = new ObjectOutputStream(this.urlconn.getOutputStream());
                oos.writeObject("EgUserController");
                oos.writeObject(v_user_details);
                oos.close();

                ObjectInputStream ois = openResponseStream(this.urlconn);
                i_stat_code = (Integer)ois.readObject();
                ois.close();
                this.urlconn.disconnect();
            }
            else
                i_stat_code = 6;
        }
        catch (Exception e)
        {
            System.out.println("EXCEPTION in invalidateUser method is " + e.toString());
            e.printStackTrace();
            i_stat_code = 6;
        }

        return i_stat_code;
    }

    /**
     * Sends a replacement of the editable fields. Unlike addUserDetails, it requires only the id:
     * the password and validity date go out as given, even null, and there is no mail/alarm
     * pairing check. Optional fields are validated and upper-cased as in add, and the nine-entry
     * payload ends with "modify" instead of a registration date.
     */
    public int modifyUserDetails(final ZenreroUser user)
    {
        int i_stat_code = 0;
        final Vector v_user_details = new Vector();
        try 
        {
            if (this.i_connect == 0)
            {
                if (user.s_user_id != null && 
                    (user.s_user_id.toUpperCase().equals("SUPERMONITOR") || user.s_user_id.equalsIgnoreCase("admin")))
                    return 12;
                if (user.s_user_id == null || user.s_user_id.equals(""))
                    return 7;
                else
                    v_user_details.addElement(user.s_user_id.toLowerCase());        // user id accepted in all lowercase

                v_user_details.addElement(user.s_user_pass);

                v_user_details.addElement("Monitor");

                if (user.s_user_mailid == null || user.s_user_mailid.equals(""))
                    v_user_details.addElement("");
                else
                {
                    if(user.s_user_mailid == null || !checkUserMailId(user.s_user_mailid))
                        return 11;
                    else
                        v_user_details.addElement(user.s_user_mailid);
                }

                if(user.s_user_alarm_type == null || user.s_user_alarm_type.equals(""))
                    v_user_details.addElement("");
                else
                {
                    if(user.s_user_alarm_type == null || !checkUserAlarmType(user.s_user_alarm_type))
                        return 11;
                    else
                        v_user_details.addElement(user.s_user_alarm_type.toUpperCase());
                }

                if(user.s_user_alarm_pref == null || user.s_user_alarm_pref.equals(""))
                    v_user_details.addElement("");
                else
                {
                    if(user.s_user_alarm_pref == null || !checkUserAlarmPref(user.s_user_alarm_pref))
                        return 11;
                    else
                        v_user_details.addElement(user.s_user_alarm_pref.toUpperCase());
                }

                if(user.s_user_alarm_mode == null || user.s_user_alarm_mode.equals(""))
                    v_user_details.addElement("");
                else
                {
                    if(user.s_user_alarm_mode == null || !checkUserAlarmMode(user.s_user_alarm_mode))
                        return 11;
                    else
                        v_user_details.addElement(user.s_user_alarm_mode.toUpperCase());
                }

                v_user_details.addElement(user.d_user_valid_till);

                // A registration date must not be set. This is checked after the field
                // validations, so a user with both a bad mail id and a registration date gets 11,
                // not 10.
                if(user.d_user_reg_date != null)
                    return 10;

                v_user_details.addElement("modify");

                // Rebuilds the path from the stored host; the result is the same string connect
                // built, so the request reaches the same servlet.
                EgUserController.s_mgr_servlet_path = "http://" + EgUserController.s_mgr_url + "/final/servlet/EgUserManager";

                url = new URL(s_mgr_servlet_path);
                this.urlconn = (HttpURLConnection) this.url.openConnection();
                this.urlconn.setDoOutput(true);
                this.urlconn.setUseCaches(false);
                this.urlconn.setDefaultUseCaches(false);

                ObjectOutputStream oos = new ObjectOutputStream(this.urlconn.getOutputStream());
                oos.writeObject("EgUserController");
                oos.writeObject(v_user_details);
                oos.close();

                ObjectInputStream ois = openResponseStream(this.urlconn);
                i_stat_code = (Integer)ois.readObject();
                ois.close();
                this.urlconn.disconnect();
            }
            else
                i_stat_code = 6;
        }
        catch (Exception e)
        {
            System.out.println("EXCEPTION in modifyUserDetails is " + e.toString());
            e.printStackTrace();
            i_stat_code = 6;
        }

        return i_stat_code;
    }

    /**
     * This method modifies user Subscription information of Zenrero user
     * @param user zenrero user to be modified
     * @return integer status codes
     */
    public int modifyUserSubscription(final ZenreroUser user)
    {
        int i_stat_code = 0;
        final Vector v_user_details = new Vector();
        try 
        {
            if (this.i_connect == 0)
            {
                if (user.s_user_id != null && 
                    (user.s_user_id.toUpperCase().equals("SUPERMONITOR") || user.s_user_id.equalsIgnoreCase("admin")))
                    return 12;
                else
                {
                    if (user.s_user_id == null || user.s_user_id.equals(""))
                        return 7;
                    v_user_details.addElement(user.s_user_id.toLowerCase());        // user id accepted in all lowercase
                }

                // Only the id and the validity date are sent, both required (7), followed by
                // "modsub".
                if(user.d_user_valid_till == null)
                    return 7;
                else
                    v_user_details.addElement(user.d_user_valid_till);

                v_user_details.addElement("modsub");

                url = new URL(s_mgr_servlet_path);
                this.urlconn = (HttpURLConnection) this.url.openConnection();
                this.urlconn.setDoOutput(true);
                this.urlconn.setUseCaches(false);
                this.urlconn.setDefaultUseCaches(false);

                ObjectOutputStream oos = new ObjectOutputStream(this.urlconn.getOutputStream());
                oos.writeObject("EgUserController");
                oos.writeObject(v_user_details);
                oos.close();

                ObjectInputStream ois = openResponseStream(urlconn);
                i_stat_code = (Integer)ois.readObject();
                ois.close();
                this.urlconn.disconnect();
            }
            else
                i_stat_code = 6;
        }
        catch (Exception e)
        {
            System.out.println("EXCEPTION in modifyUserSubscription method is " + e.toString());
            e.printStackTrace();
            i_stat_code = 6;
        }

        return i_stat_code;
    }

    /**
     * Same flow and checks as invalidateUser, with the operation name "remove"; a null id here
     * also ends as 6.
     */
    public int removeUser(final ZenreroUser user)
    {
        int i_stat_code = 0;
        final Vector v_user_details = new Vector();
        try 
        {
            if (this.i_connect == 0)
            {
                if (user.s_user_id != null && 
                    (user.s_user_id.toUpperCase().equals("SUPERMONITOR") || user.s_user_id.equalsIgnoreCase("admin")))
                    return 12;
                v_user_details.addElement(user.s_user_id.toLowerCase());        // user id accepted in all lowercase
                v_user_details.addElement("remove");

                url = new URL(s_mgr_servlet_path);
                this.urlconn = (HttpURLConnection) this.url.openConnection();
                this.urlconn.setDoOutput(true);
                this.urlconn.setUseCaches(false);
                this.urlconn.setDefaultUseCaches(false);

                ObjectOutputStream oos = new ObjectOutputStream(this.urlconn.getOutputStream());
                oos.writeObject("EgUserController");
                oos.writeObject(v_user_details);
                oos.close();

                ObjectInputStream ois = openResponseStream(this.urlconn);
                i_stat_code = (Integer)ois.readObject();
                ois.close();
                this.urlconn.disconnect();
            }
            else
                i_stat_code = 6;
        }
        catch (Exception e)
        {
            System.out.println("EXCEPTION in removeUser method is " + e.toString());
            e.printStackTrace();
            i_stat_code = 6;
        }

        return i_stat_code;
    }
}
