package com.pritadex.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class Producer implements Observer {

    public static Object androidContext = null;
    public Object context = null;
    protected long native_context[] = null;
    protected Observer observers[] = null;

    protected native int messageC(long[] ctx, String args[], byte[][] datas);

    @Override
    public void onMessage(Producer p, int level, String msg) {
        onMessage(p, level, msg, 0);
    }

    @Override
    public void onMessage(Producer p, int level, String msg, int code) {
        String klass = p.getClass().getName();
        String verb = Verbosity.getLevel(level);
        try {
            String[] args = {"class", klass, "verbosity", verb, "message", msg, "code", code + ""};
            messageC(native_context, args, null);
        } catch (UnsatisfiedLinkError ule) {
            System.out.println(ule.getMessage());
            System.err.println("(Producer stderr) " + klass + "|" + verb + "|" + code + "|" + msg);
        }
    }

    public Producer() {
    }

    public Producer(long[] ctx, String[] args) {
        native_context = ctx;
        addObserver(this);
    }

    public Producer(Observer obs) {
        addObserver(obs);
    }

    public void setContext(Object c) {
        context = c;
    }

    public void setAndroidContext(Object c) {
        androidContext = c;
    }

    public static Object newObject(long[] ctx, String[] args) {
        Constructor constructor;
        Class cls;
        Object obj = null;
        if ((args == null) || (args.length < 1)) {
            return null;
        }
        String klass = Util.getValueFromArgs(args, "class").replace("/", ".");
        try {
            String lib = Util.getValueFromArgs(args, "library");
            if (lib != null) {
                System.loadLibrary(lib);
            }
            cls = Class.forName(klass);
            Class args_def[] = {long[].class, String[].class};
            constructor = cls.getConstructor(args_def);
            Object[] c_args = {ctx, args};
            obj = constructor.newInstance(c_args);
        } catch (ClassNotFoundException ex) {
            Verbosity.println("Classe não encontrada: " + ex.getMessage());
        } catch (InstantiationException ie) {
            Verbosity.println(ie.getMessage());
        } catch (IllegalAccessException iae) {
            Verbosity.println(iae.getMessage());
        } catch (NoSuchMethodException nsme) {
            Verbosity.println("Metodo não encontrado: " + nsme.getMessage());
        } catch (InvocationTargetException ite) {
            Verbosity.println(ite.getMessage());
        } catch (UnsatisfiedLinkError ule) {
            Verbosity.println(ule.getMessage());
        }
        return obj;
    }

    public int sendMessage(int level, String msg) {
        return sendMessage(level, msg, 0);
    }

    public int sendMessage(int level, String msg, int target) {
        int i = 0;
        if (observers == null) {
            System.err.println("(no observers)|" + this.getClass() + "|" + Verbosity.getLevel(level) + "|" + msg);
            return 0;
        }
        for (Observer obs : observers) {
            obs.onMessage(this, level, msg, target);
            i++;
        }
        return i;
    }

    public int addObserver(Observer obs) {
        if (obs == null) {
            return -1;
        }
        if (observers == null) {
            observers = new Observer[1];
            observers[0] = obs;
            return 1;
        }
        int last = observers.length;
        for (Observer o : observers) {
            if (o == obs) {
                return last; // nothing to do ...
            }
        }
        Observer[] aux = new Observer[last + 1];
        for (int i = 0; i < last; i++) {
            aux[i] = observers[i];
        }
        aux[last] = obs;
        observers = aux;
        return last + 1;
    }

    protected Object[] getCallingContext(String[] args) {
        if (args.length < 2) {
            sendMessage(Verbosity.ERROR, "Faltam parametros.");
            return null;
        }
        String method_name = Util.getValueFromArgs(args, "method");
        if (method_name == null) {
            sendMessage(Verbosity.ERROR, "Parametros invalidos.");
            return null;
        }
        int offset = 0;
        for (offset = 0; offset < args.length; offset++) {
            if (args[offset].equals("method")) {
                break;
            }
        }
        int qty_pars = (args.length - (offset + 2)) / 2;
        Class args_def[] = new Class[qty_pars];
        Object[] values = new Object[qty_pars];
        JSONParser parser = new JSONParser();
        int i = 0;
        int j = 0;
        try {
            for (i = offset + 2; i + 1 < args.length; i += 2) {
                if (args[i].equals("int")) {
                    args_def[j] = int.class;
                    values[j++] = Integer.parseInt(args[i + 1]);
                } else if (args[i].equals("String")) {
                    args_def[j] = String.class;
                    values[j++] = args[i + 1];
                } else if (args[i].equals("JSONArray")) {
                    args_def[j] = JSONArray.class;
                    values[j++] = parser.parse(args[i + 1]);
                } else if (args[i].equals("JSONObject")) {
                    args_def[j] = JSONObject.class;
                    values[j++] = parser.parse(args[i + 1]);
                } else {
                    sendMessage(Verbosity.ERROR, "Tipo invalido: " + args[i]);
                    return null;
                }
            }
        } catch (NumberFormatException nfe) {
            sendMessage(Verbosity.ERROR, "Numero invalido: " + args[i + 1]);
            return null;
        } catch (ParseException pe) {
            sendMessage(Verbosity.ERROR, "JSON invalido: -->" + args[i + 1] + "<--");
            return null;
        }
        Object[] ctx = {method_name, args_def, values};
        return ctx;
    }

    @SuppressWarnings("ThrowableResultIgnored")
    protected <T> T call(T r, Object[] ctx) throws NoSuchMethodException {
        String method_name = "";
        T ret = null;
        try {
            method_name = (String) ctx[0];
            Class[] args_def = (Class[]) ctx[1];
            Object[] values = (Object[]) ctx[2];
            Class cls = this.getClass();
            Method meth = cls.getMethod(method_name, args_def);
            Class rtype = meth.getReturnType();
            Object out = null;
            if ((args_def == null) || (args_def.length == 0)) {
                out = meth.invoke(this);
            } else {
                if (args_def.length == 1) {
                    out = meth.invoke(this, values[0]);
                } else if (args_def.length == 2) {
                    out = meth.invoke(this, values[0], values[1]);
                } else if (args_def.length == 3) {
                    out = meth.invoke(this, values[0], values[1], values[2]);
                } else if (args_def.length == 4) {
                    out = meth.invoke(this, values[0], values[1], values[2], values[3]);
                } else if (args_def.length == 5) {
                    out = meth.invoke(this, values[0], values[1], values[2], values[3], values[4]);
                } else {
                    sendMessage(Verbosity.ERROR, "Metodo nao executado por excesso de argumentos: " + method_name);
                    return null;
                }
            }
            if (out == null) {
                return null;
            }
            if (rtype == r.getClass()) {
                ret = (T) out;
            } else if (r.getClass() == String.class) {
                ret = (T) out.toString();
            } else if (r.getClass() == byte[].class) {
                ret = (T) out.toString().getBytes();
            } else {
                sendMessage(Verbosity.ERROR, "Tipo retorno incompativel: " + rtype.toString());
                return null;
            }
        } catch (IllegalAccessException iae) {
            sendMessage(Verbosity.ERROR, method_name + " | " + iae.getMessage());
        } catch (InvocationTargetException ite) {
            sendMessage(Verbosity.ERROR, method_name + " - falha execucao...");
        }
        return ret;
    }

    public String callStringMethod(String[] args) throws NoSuchMethodException {
        Object ctx[] = getCallingContext(args);
        if (ctx == null) {
            return null;
        }
        String ret = "";
        try {
            ret = call(ret, ctx);
        } catch (ClassCastException cce) {
            sendMessage(Verbosity.ERROR, cce.getMessage());
            return null;
        }
        return ret;
    }

    public byte[] callBytesMethod(String[] args) throws NoSuchMethodException {
        Object ctx[] = getCallingContext(args);
        if (ctx == null) {
            return null;
        }
        byte[] ret = new byte[0];
        try {
            ret = call(ret, ctx);
        } catch (ClassCastException cce) {
            sendMessage(Verbosity.ERROR, cce.getMessage());
            return null;
        }
        return ret;
    }

    public <T> Thread concurrentCall(T ctx, ConcurrentListener<T> cl, String[] args) {
        if (args == null) {
            return null;
        }
        String[] pack = new String[args.length];
        System.arraycopy(args, 0, pack, 0, pack.length);
        Runnable rn = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] res = callBytesMethod(pack);
                    if (Util.isBinary(res)) {
                        cl.onData(ctx, Producer.this, args, res);
                    } else {
                        cl.onData(ctx, Producer.this, args, new String(res));
                    }
                } catch (NoSuchMethodException nsme) {
                    sendMessage(Verbosity.ERROR, nsme.getMessage());
                    cl.onFail(ctx, Producer.this, args);
                }
            }
        };
        Thread th = new Thread(rn);
        th.start();
        return th;
    }
}
