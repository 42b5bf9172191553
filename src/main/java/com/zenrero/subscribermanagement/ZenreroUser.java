/*
 * Holds one subscriber's details, either supplied by the caller for EgUserController operations,
 * which read the public fields directly, or fetched from the manager servlet on demand. The first
 * call to any getter posts "ZenreroUser" and the lower-cased id to the path set by an earlier
 * EgUserController.connect, then fills the fields from the reply. Later getters reuse that result,
 * even if the fetch failed. A reply status of 1 or 2 changes what the getters return. Setters only
 * change local fields, and any value set before the first getter call is overwritten if the fetch
 * returns details.
 */
package com.zenrero.subscribermanagement;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class ZenreroUser
{
    /**
     * Set after the first fetch attempt, whether it succeeded or not, so each instance contacts
     * the server at most once.
     */
    private boolean b_isPresent = false;
    private String s_mgr_url = "";
    /**
     * Public so EgUserController can read the fields; the empty-string defaults count as absent in
     * its checks.
     */
    public String s_user_id = "";
    public String s_user_pass = "";
    private String s_user_type = "";
    public String s_user_mailid = "";
    public String s_user_alarm_type = "";
    public String s_user_alarm_pref = "";
    public String s_user_alarm_mode = "";
    public Date d_user_valid_till = null;
    public Date d_user_reg_date = null;
    /**
     * Status from a one-entry reply. It stays 0 when details were returned or the fetch failed.
     */
    private int i_statuscode = 0;

    /**
     * Sets only the id, leaving the other strings empty and the dates null, which is enough for
     * invalidate, remove or a lookup.
     */
    public ZenreroUser(final String user_id)
    {
        this.s_user_id = user_id;
    }

    public ZenreroUser (final String user_id, final String user_pass, final String user_mailid, final String user_alarm_type,
        final String user_alarm_pref, final String user_alarm_mode, final Date user_valid_till)
    {
        this.s_user_id = user_id;
        this.s_user_pass = user_pass;
        this.s_user_mailid = user_mailid;
        this.s_user_alarm_type = user_alarm_type;
        this.s_user_alarm_pref = user_alarm_pref;
        this.s_user_alarm_mode = user_alarm_mode;
        this.d_user_valid_till = user_valid_till;
    }

    public ZenreroUser (final String user_id, final String user_pass, final Date user_valid_till)
    {
        this.s_user_id = user_id;
        this.s_user_pass = user_pass;
        this.d_user_valid_till = user_valid_till;
    }

    public ZenreroUser (final String user_id, final Date user_valid_till)
    {
        this.s_user_id = user_id;
        this.d_user_valid_till = user_valid_till;
    }

    /**
     * Returns null when no mode is stored and no status came back, or when the status is 2. Status
     * 1 yields the string "1" instead of a mode, and any other status returns the stored value.
     * The mail, type and preference getters follow the same rules.
     */
    public String getUserAlarmMode()
    {
        if(!b_isPresent)
        {
            getUserDetails();
            b_isPresent = true;
        }

        if((this.s_user_alarm_mode == null || this.s_user_alarm_mode.equals("")) && this.i_statuscode == 0)
            return null;
        else
        {
            if(this.i_statuscode == 2)
                return null;
            else
            {
                if(this.i_statuscode == 1)
                    return String.valueOf(this.i_statuscode);
                else
                    return this.s_user_alarm_mode;
            }
        }
    }

    public String getUserAlarmPref()
    {
        if(!b_isPresent)
        {
            getUserDetails();
            b_isPresent = true;
        }

        if((this.s_user_alarm_pref == null || this.s_user_alarm_pref.equals("")) && this.i_statuscode == 0)
            return null;
        else if(this.i_statuscode == 2)
            return null;
        else
        {
            if(this.i_statuscode == 1)
                return String.valueOf(this.i_statuscode);
            else
                return this.s_user_alarm_pref;
        }
    }

    public String getUserAlarmType()
    {
        if(!b_isPresent)
        {
            getUserDetails();
            b_isPresent = true;
        }

        if((this.s_user_alarm_type == null || this.s_user_alarm_type.equals("")) && this.i_statuscode == 0)
            return null;
        else
        {
            if(this.i_statuscode == 2)
                return null;
            else
            {
                if(this.i_statuscode == 1)
                    return String.valueOf(this.i_statuscode);
                else
                    return this.s_user_alarm_type;

            }
        }
    }

    private void getUserDetails()
    {
        try 
        {
            final EgUserController controller = new EgUserController();
            // Uses the static path from an earlier connect. If none has run, the empty path makes
            // the URL constructor throw, and the fields stay unchanged.
            final URL url = new URL(controller.getManagerComponentURL());
            final HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
            urlconn.setDoOutput(true);
            urlconn.setUseCaches(false);
            urlconn.setDefaultUseCaches(false);

            ObjectOutputStream oos = new ObjectOutputStream(urlconn.getOutputStream());
            oos.writeObject("ZenreroUser");
            oos.writeObject(this.s_user_id.toLowerCase());      // User-ID accepted in all lowercase
            oos.close();

            // Same type filter as EgUserController: anything outside the listed JDK classes is
            // rejected.
            final ObjectInputStream ois = new ObjectInputStream(urlconn.getInputStream());
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "java.lang.String;java.lang.Integer;java.lang.Number;java.util.Date;java.util.Vector;java.lang.Object;!*"));
            final Vector v_user_details = (Vector)ois.readObject();
            ois.close();
            urlconn.disconnect();

            // nine entries carry the user details, a single entry carries a status code
            if(v_user_details.size() == 9)
            {
                // Entries are positional: id, password, type, mail, alarm type, preference, mode,
                // valid-till, registration date. A cast fails if the server sends another type,
                // ending in the catch. A reply of any size other than 9 or 1 changes nothing.
                this.s_user_id = (String)v_user_details.get(0);
                this.s_user_pass = (String)v_user_details.get(1);
                this.s_user_type = (String)v_user_details.get(2);
                this.s_user_mailid = (String)v_user_details.get(3);
                this.s_user_alarm_type = (String)v_user_details.get(4);
                this.s_user_alarm_pref = (String)v_user_details.get(5);
                this.s_user_alarm_mode = (String)v_user_details.get(6);
                this.d_user_valid_till = (Date)v_user_details.get(7);
                this.d_user_reg_date = (Date)v_user_details.get(8);
            }
            else if(v_user_details.size() == 1)
                this.i_statuscode = (Integer)v_user_details.get(0);
        }
        catch (Exception e)
        {
            // Errors are only printed. The calling getter still sets b_isPresent, so no retry
            // happens.
            System.out.println("EXP-eguser " + e.toString());
        }
    }

    public String getUserMailId()
    {
        if(!b_isPresent)
        {
            getUserDetails();
            b_isPresent = true;
        }

        if((this.s_user_mailid == null || this.s_user_mailid.equals("")) && this.i_statuscode == 0)
            return null;
        else
        {
            if(this.i_statuscode == 2)
                return null;
            else
            {
                if(this.i_statuscode == 1)
                    return String.valueOf(this.i_statuscode);
                else
                    return this.s_user_mailid;
            }
        }
    }

    /**
     * Dates follow simpler rules: any nonzero status clears the stored date and returns null;
     * otherwise the stored date, possibly null, is returned.
     */
    public Date getUserRegDate()
    {
        if(!b_isPresent)
        {
            getUserDetails();
            b_isPresent = true;
        }
        if(d_user_reg_date == null && this.i_statuscode == 0)
            return null;
        else
        {
            if(this.i_statuscode != 0)
            {
                this.d_user_reg_date = null;
                return this.d_user_reg_date;
            }
            else
                return this.d_user_reg_date;
        }
    }

    /**
     * Same rules as getUserRegDate, applied to the validity date.
     */
    public Date getUserValidTill()
    {
        if(!b_isPresent)
        {
            getUserDetails();
            b_isPresent = true;
        }

        if(d_user_valid_till == null && this.i_statuscode == 0)
            return null;
        else
        {
            if(this.i_statuscode != 0)
            {
                this.d_user_valid_till = null;
                return this.d_user_valid_till;
            }
            else
                return this.d_user_valid_till;
        }
    }

    /**
     * Changes only the local field; a value set before the first getter call is lost if the fetch
     * returns details.
     */
    public void setUserAlarmMode(final String user_alarm_mode)
    {
        this.s_user_alarm_mode = user_alarm_mode;
    }

    public void setUserAlarmPref(final String user_alarm_pref)
    {
        this.s_user_alarm_pref = user_alarm_pref;
    }

    public void setUserAlarmType(final String user_alarm_type)
    {
        this.s_user_alarm_type = user_alarm_type;
    }

    public void setUserMailId(final String user_mailid)
    {
        this.s_user_mailid = user_mailid;
    }

    public void setUserPass(final String user_pass)
    {
        this.s_user_pass = user_pass;
    }

    /**
     * A registration date set here makes modifyUserDetails return 10.
     */
    public void setUserRegDate(final Date d_reg_date)
    {
        this.d_user_reg_date = d_reg_date;
    }

    public void setUserValidTill(final Date date)
    {
        this.d_user_valid_till = date;
    }
}
