/*
 * Adapts a device driven through .fcgi endpoints to the IDClass interface, translating between the
 * program's user and event records and the device's JSON objects. Each request is built as a
 * JSONObject tree with keys such as object, values and where, then passed as a string to the
 * inherited exec, whose null result is treated as failure. getEvents turns access_logs inside a
 * time window into event records numbered by log id. sendUsers creates or deletes users one at a
 * time, falls back to modify_objects when a call fails, and then binds the created users to group
 * 1. sendBio posts every template in a single create_objects call.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.BiometryFarm;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/*
 * Implements all required interfaces for 
 * ID-Access equipaments
 *
 * */
public class IDAccess extends IDClass
{

    private final String LOAD_OBJECTS = "load_objects.fcgi";
    private final String REPORT_GENERATE = "report_generate.fcgi";
    private final JSONParser parser = new JSONParser();
    /**
     * Default look-back window in seconds (48 × 3600 = 172800), used by getEvents when the config
     * has no interval key.
     */
    private final Long default_access_logs_interval = 172800l; /* 48 horas */

    public IDAccess(JSONObject config){
        super(config);
    }

    protected URL getURL(String host, String base_url
                        , String path, String query) throws IOException {
        
        // The query is joined to the path with a '?', so Util.getURL receives path and query as
        // one string under the http scheme.
        URL url = Util.getURL("http", host, base_url, String.format("%s?%s", path, query));
        this.verboseDEBUG(String.format("Overrided getURL %s", url));
        return url;
    }

    /**
     * Returns 1 for any argument.
     */
    public int getBio(JSONArray users) 
    {
        if(users != null
        && users.size() == 0)
            ;
        
        return 1;
    }

    /**
     * Builds {"access_logs": {"time": {">=": since, "<=": now}}} with both bounds in Unix seconds,
     * and stores it under "where", replacing any existing where key.
     */
    private void putSinceEventFilter(JSONObject where, Long since)
    {
        JSONObject event_logs_filter = new JSONObject();
        JSONObject access_logs_attr = new JSONObject();
        Long now = new Date().getTime() / 1000l;

        access_logs_attr.put(">=", since); 
        access_logs_attr.put("<=", now); 
        event_logs_filter.put("time", access_logs_attr);
        where.put("where", new JSONObject());
        ((JSONObject)where.get("where")).put("access_logs", event_logs_filter);
    }

    /**
     * Reads the device clock from system_information and returns null when the reply has no time
     * key.
     */
    public Date getTime()
    {
        JSONObject requested_data= new JSONObject();
        getInfo("system_information.fcgi", requested_data);
        if(!requested_data.containsKey("time"))
            return null;
        Calendar calendar = Calendar.getInstance();
        // The device reports seconds and the value must arrive as a Long; multiplying by 1000
        // gives milliseconds for Date.
        long date_long = (Long)requested_data.get("time")*1000;
        this.labeledVerboseDEBUG(String.valueOf(date_long), "FromIDAccess");
        /* Remove the local zone and daylight offsets from the equipament time */
        Date datetime = new Date(date_long - (calendar.get(calendar.ZONE_OFFSET) + calendar.get(calendar.DST_OFFSET)));
        // For example, in a zone at UTC-3 with no DST, the summed offset is -10800000 ms, so the
        // subtraction moves the instant three hours later.
        this.labeledVerboseDEBUG(datetime.toString(), "getTime comes from getInfo");
        return datetime;
    }

    public boolean setTime(int secs_since_epoch)
    {
        return setTime("set_system_time.fcgi", secs_since_epoch);
    }

    public void getInfo(JSONObject dest)
    {
        getInfo("system_information.fcgi", dest);
    }

    /**
     * Picks the start of the event window as now minus an interval. The config value must be a
     * Long, otherwise the cast fails. With the default window and now = 1000000, since = 827200.
     */
    public int getEvents(JSONArray dest)
    {
        Long since_ts = 0l;

        if(config.containsKey("idaccess_access_logs_timestamp_interval"))
            since_ts = (new Date().getTime() / 1000l) - (Long)config.get("idaccess_access_logs_timestamp_interval");
        else
            since_ts = (new Date().getTime() / 1000l) - default_access_logs_interval;

        return getEvents(dest, since_ts);
    }

    /**
     * Returns -2 when exec returns null. Otherwise it returns the id of the last log processed, or
     * getNsr() if the window held no logs.
     */
    public int getEvents(JSONArray dest, Long since)
    {
        JSONObject where = new JSONObject();
        JSONArray response;
        JSONObject responseItem;
        JSONArray eventList;
        int eventListLen;
        int last_id = getNsr();

        where.put("object", "access_logs");
        putSinceEventFilter(where, since);

        response = exec(LOAD_OBJECTS, where.toString());
        verboseDEBUG(String.format("Events response %s", response));
        if(response == null)
            return -2;
        // Expects the first element of the response to carry an access_logs array.
        responseItem = (JSONObject)response.get(0);
        eventList = (JSONArray)responseItem.get("access_logs");
        eventListLen = eventList.size();

        for(int i = 0; i < eventListLen; ++i){
            JSONObject event = (JSONObject)eventList.get(i);
            JSONObject localDest = new JSONObject();

            // Every log is mapped the same way: channel 1, direction "I", type 3, and the log's
            // user_id as codigo.
            localDest.put("codigo", event.get("user_id"));
            localDest.put("canal", 1);
            localDest.put("datahora", Util.unixTimestamp2Timestamp((Long)event.get("time")));
            localDest.put("sentido", "I");
            localDest.put("tipo", new Integer(3));

            // The id arrives as a Long and is narrowed to int, so ids above Integer.MAX_VALUE
            // wrap.
            last_id = ((int)(long)event.get("id"));
            localDest.put("nsr", new Integer(last_id));
            /* Acrescentando informacoes que nao estavam previstas */
            localDest.put("cartao", event.get("identifier_id"));
            localDest.put("event", event.get("event"));

            dest.add(localDest);
            this.verboseDEBUG(localDest.toString());
        }

        return last_id;
    }

    public JSONArray genericRequest(String service, JSONObject where)
    {
        return exec(service, where.toString());
    }

    /**
     * Returns the number of users that passed the required-field check, read from resp_idx[0]
     * after the callback has run.
     */
    public int sendUsers(JSONArray users, final JSONArray exec_results)
    {
        /* Counter kept in an array so the callback can update it */
        final int[] resp_idx = new int[]{0};
        final List<Integer> usersIDs = new ArrayList();

        Util.jsonIter(users, new IfaceJSONIter()
        {
            public int perform(JSONObject user, Object[] data, int[] indx_holder)
            {
                JSONArray exec_results = (JSONArray)data[0];

                /* Verify required_fields */
                String[] required_fields = new String[]{
                    "codigo",
                    "cod",
                    "nome",
                    "cracha"
                };

                // A user missing any required field is skipped: no result is added and it is not
                // counted.
                for(String field : required_fields)
                    if(!user.containsKey(field)){
                        /* skip item, and return */
                        return 0;
                    }

                JSONObject where = mainStructureNamedTogo("users");
                JSONObject usernode = new JSONObject();
                JSONArray  wheres = (JSONArray)where.get("values");
                // codigo must parse as an integer, or Integer.valueOf throws.
                int user_id = Integer.valueOf(user.get("codigo").toString());
                String opt = "create_objects";

                usernode.put("id", user_id);

                // A tipo of "excluir" switches to a destroy. For codigo 42 the body becomes
                // {"object":"users","where":{"users":{"id":[42]}}}, with values removed.
                if(user.containsKey("tipo") 
                && user.get("tipo").toString().equals("excluir")){

                    /* Mount where clause */
                    JSONArray fit_to_remove = new JSONArray();
                    JSONObject _where = new JSONObject();
                    JSONObject user_tb = new JSONObject();

                    opt = "destroy_objects";

                    where.remove("values");

                    fit_to_remove.add(user_id);
                    user_tb.put("id", fit_to_remove);

                    _where.put("users", user_tb);
                    where.put("where", _where);

                }else{
                    // Only created users are collected, so deletions are never bound to a group.
                    usersIDs.add(user_id);

                    // New users get codigo as their registration string, zero begin and end times,
                    // an empty password and salt, and no user type.
                    usernode.put("registration", String.valueOf(user.get("codigo")));
                    usernode.put("begin_time", 0);
                    usernode.put("end_time", 0);
                    usernode.put("password", "");
                    usernode.put("salt", "");
                    usernode.put("user_type_id", null);
                    usernode.put("name", user.get("nome"));

                    wheres.add(usernode);
                }

                // opt selects create_objects.fcgi or destroy_objects.fcgi.
                JSONArray res = exec(String.format("%s.fcgi", opt), where.toString());

                if(res != null){
                    verboseDEBUG(String.format("exec_res: %s", res.toString()));
                    addResult(user, exec_results, "SUCCEED", 0);
                }
                else{
                    verboseDEBUG(String.format(Util.join(" "
                            , new String[]{"exec_res: the equipament did not understand togo: %s",
                                "or the user has already been inserted"})
                                , where.toString()));
                    // A null reply falls back to modify_objects with the same usernode. For a
                    // deletion, that node holds only the id.
                    updateExistingUser(usernode, exec_results);
                }

                try{
                    // Pauses 104 ms after each user before the next device request. An interrupt
                    // is only logged.
                    Thread.sleep(104L);
                }catch(Exception e){
                    verboseERROR(e.toString());
                }
                                            
                ++indx_holder[0];
                return 0;
            }
        }, new Object[]{exec_results}, resp_idx);

        // Runs once after all users, even when no ids were collected.
        bindUserToGroup(usersIDs);

        return resp_idx[0];
    }

    /**
     * Sends modify_objects with a where entry matching users.id to the node's id, and copies every
     * node field into values. The result is then recorded as FAILED with code 1, whatever
     * modify_objects returns.
     */
    private void updateExistingUser(JSONObject user, JSONArray execResults)
    {
        /* Update Users Attributes to the non created users in sendUsers */
        JSONObject objRq = mainStructureNamedTogo("users");
        JSONArray wheres = new JSONArray();
        objRq.put("where", wheres);
        JSONObject whereItem = new JSONObject();
        whereItem.put("object", "users");
        whereItem.put("field", "id");
        whereItem.put("value", user.get("id"));
        wheres.add(whereItem);
        JSONObject vals = new JSONObject();
        objRq.put("values", vals);
        vals.putAll(user);
        exec(String.format("%s.fcgi", "modify_objects"), objRq.toString());
        addResult(user, execResults, "FAILED", 1);

    }

    /**
     * Links every collected user id to group_id 1 in a single create_objects request on
     * user_groups.
     */
    private void bindUserToGroup(List<Integer> usersIDs)
    {
        JSONObject req = new JSONObject();
        JSONArray  vals =  new JSONArray();
        req.put("object", "user_groups");
        req.put("values", vals);

        for(Integer userId: usersIDs)
        {
            JSONObject item = new JSONObject();
            item.put("user_id", userId);
            item.put("group_id", 1);
            vals.add(item);
        }

        genericRequest("create_objects.fcgi", req);
    }

    /**
     * Reads the nro string at position indx of the user's nro_cartao array. A non-numeric value
     * throws NumberFormatException.
     */
    private Integer getCardNumber(JSONObject user
                                , int indx)
    {
        return Integer.valueOf(
        (String)((JSONObject)((JSONArray)user.get("nro_cartao")).get(indx)).get("nro"));
    }

    /**
     * Returns how many users had a templates key, counting users whose list is empty. All
     * templates go into one values array and one request.
     */
    public int sendBio(JSONArray users, JSONArray _results)
    {
        short rcount = 0;
        Iterator u_i = users.iterator();

        JSONObject objRq = mainStructureNamedTogo("templates");
        JSONArray  wheres = (JSONArray)objRq.get("values");

        while(u_i.hasNext())
        {
            JSONObject user = (JSONObject)u_i.next();
            JSONObject newwheres = new JSONObject();
            newwheres.put("user_id", Integer.valueOf(user.get("codigo").toString()));
            // Each entry gets a pseudo-random id in [0, 1000000000). Collisions are not checked.
            newwheres.put("id", (int) (Math.random()*1_000_000_000l));
            newwheres.put("finger_type", 0);
            newwheres.put("finger_position", 0);

            // The id and finger fields above are built before this check, and are discarded for
            // users without templates.
            if(user.containsKey("templates") == false){
                continue;
            }

            JSONArray templates = (JSONArray)user.get("templates");
            Iterator t_i = templates.iterator();

            while (t_i.hasNext()) {
                JSONObject template = (JSONObject) t_i.next();
                // Copies the base map so each template becomes its own entry, rather than every
                // entry sharing one object.
                newwheres = new JSONObject(newwheres);
                newwheres.put("id", (int) (Math.random()*1_000_000_000l));
                newwheres.put("template", new BiometryFarm((
                       String) template.get("template"), (short) 5)
                        .getBase64String());
                wheres.add(newwheres);
            }
            ++rcount;
        }


        JSONArray res = exec("create_objects.fcgi", objRq.toString());
        // The reply is appended even when exec returns null.
        _results.add(res);
        verboseDEBUG("sendBio: " + objRq);

        return rcount;
    }

    /**
     * Returns the base request {"object": name, "values": []}. Callers add to or remove the values
     * array.
     */
    private JSONObject mainStructureNamedTogo(String name)
    {
        JSONObject where = new JSONObject();
        where.put("object", name);
        where.put("values", new JSONArray());
        return where;
    }

    /**
     * Returns null; no users are read from the device here.
     */
    public JSONArray getUsers()
    {
        return null;
    }

}
