/*
 * Abstract StatTab base that starts with an empty queryItems list; setQueryType replaces queryInfo
 * with a new QueryInfo whose flag is the given type, discarding any earlier settings.
 */
package com.lanrovan.takepic;

import android.app.Activity;

import java.util.ArrayList;

public abstract class QueryPage
    extends StatTab
{
    public QueryPage(Activity host)
    {
        super(host);
        queryItems = new ArrayList();
    }


    public void setQueryType(int type)
    {
        queryInfo = new QueryInfo();
        queryInfo.flag = type;
    }

    protected ArrayList queryItems;
}
