/*
 * Stand-in for the subscriber manager's EgUserManager servlet; it is not the manager.
 * It keeps the users in memory, serves POST /final/servlet/EgUserManager on the
 * loopback address and answers EgUserController and ZenreroUser in the Java
 * serialization they speak. Start: java stubs/EgUserManager.java PORT USER PASSWORD
 * (port 0 picks a free one; the port it listens on is printed).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EgUserManager
{
    private final Map<String, Vector<Object>> m_users = new HashMap<>();
    private final String s_user_id;
    private final String s_user_pass;

    private EgUserManager(final String user_id, final String user_pass)
    {
        this.s_user_id = user_id;
        this.s_user_pass = user_pass;
    }

    public static void main(final String[] args) throws IOException
    {
        final EgUserManager manager = new EgUserManager(args[1], args[2]);
        final HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/final/servlet/EgUserManager", manager::handle);
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        Object answer;
        try (ObjectInputStream ois = new ObjectInputStream(exchange.getRequestBody()))
        {
            final String s_caller = (String)ois.readObject();
            final Object payload = ois.readObject();
            if (s_caller.equals("ZenreroUser"))
                answer = lookUp((String)payload);
            else
                answer = control((Vector<?>)payload);
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes))
        {
            oos.writeObject(answer);
        }
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream os = exchange.getResponseBody())
        {
            bytes.writeTo(os);
        }
    }

    private Vector<Object> lookUp(final String user_id)
    {
        final Vector<Object> v_user = this.m_users.get(user_id);
        if (v_user == null)
            return new Vector<>(List.of(2));
        if (!((Date)v_user.get(7)).after(new Date()))
            return new Vector<>(List.of(1));
        return v_user;
    }

    private Integer control(final Vector<?> v_request)
    {
        final String s_command = String.valueOf(v_request.lastElement());
        final Vector<Object> v_user = this.m_users.get(v_request.get(0));
        if (s_command.equals("add") && v_request.size() == 10)
        {
            if (v_user != null)
                return 3;
            final Vector<Object> v_new_user = new Vector<>(v_request.subList(0, 9));
            if (v_new_user.get(8) == null)
                v_new_user.set(8, new Date());
            this.m_users.put((String)v_request.get(0), v_new_user);
            return 0;
        }
        if (v_request.size() == 2 && !s_command.equals("invalidate") && !s_command.equals("remove"))
            return this.s_user_id.equals(v_request.get(0)) && this.s_user_pass.equals(v_request.get(1)) ? 0 : 1;
        if (v_user == null)
            return 2;
        if (s_command.equals("modify"))
        {
            final String s_pass = (String)v_request.get(1);
            if (s_pass != null && !s_pass.equals(""))
                v_user.set(1, s_pass);
            for (int i = 3; i < 7; i++)
                v_user.set(i, v_request.get(i));
            if (v_request.get(7) != null)
                v_user.set(7, v_request.get(7));
        }
        else if (s_command.equals("modsub"))
            v_user.set(7, v_request.get(1));
        else if (s_command.equals("invalidate"))
            v_user.set(7, new Date());
        else if (s_command.equals("remove"))
            this.m_users.remove(v_request.get(0));
        return 0;
    }
}
