/*
 * Models one step of a form as a node in a doubly linked chain, each holding a prompt, a template
 * name and reply-mapping pairs. The mapping pairs are applied to user replies by getFromTo.
 */
package com.pritadex.whatsapp;

public class FormField
{
    public String name;
    public FormField next = null;
    public FormField last = null;
    public String prompt = null;
    public String templateName = null;
    /**
     * Flat pairs laid out as from0, to0, from1, to1 and so on.
     */
    public String [] fromTo = new String[0];
    public FormField(String n, String p, String t)
    {
        name = n;
        prompt = p;
        templateName = t;
    }

    /**
     * Walks to the current tail and links the node there with a back-link, keeping the node's own
     * next, so a whole chain can be appended.
     */
    public void addNext(FormField node)
    {
        FormField form = this;
        while(form.next != null)
            form = form.next;
        
        node.last = form;
        form.next = node;
    }

    /**
     * Uses only the first two elements and returns the new array length, for example 2 after the
     * first pair, or -1 when fewer than two are given.
     */
    public int addFromTo(String [] f_t)
    {
        if(f_t.length < 2) return -1;
        int len = fromTo.length+2;
        String [] newFromTo = new String[len];
        System.arraycopy(fromTo,0,newFromTo,0,fromTo.length);
        newFromTo[len-2] = f_t[0];
        newFromTo[len-1] = f_t[1];
        fromTo = newFromTo;
        return len;
    }

    /**
     * The first case-insensitive match wins, so with the pair "s","yes" a reply of "S" becomes
     * "yes", and an unmatched reply is returned unchanged.
     */
    public String getFromTo(String resp)
    {
        if((fromTo == null) || (fromTo.length == 0))
            return resp;

        for(int i=0;i+1<fromTo.length;i+=2)
        {
            if(resp.equalsIgnoreCase(fromTo[i]))
                return fromTo[i+1];
        }

        return resp;
    }
}
