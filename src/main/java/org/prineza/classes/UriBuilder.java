/*
 * Collects the parts of a URI and joins them into a string with build. Query parameters are kept
 * as an ordered list of key and value pairs, so duplicate keys are allowed. Each setter stores its
 * value and returns the builder for chaining.
 */
package org.prineza.classes;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UriBuilder
{
    private final List<Pair<String,String>> query = new ArrayList<>();
    private String              scheme;
    private String              userInfo;
    private String              host;
    private int                 port;
    private String              path;
    private String              fragment;

    public String build() {
        StringBuilder queryStringBuilder = new StringBuilder();

        for (int i = 0; i < query.size(); i++)
        {
            Pair<String, String> pair = query.get(i);
            queryStringBuilder.append(URLEncoder.encode(pair.key, StandardCharsets.UTF_8))
                              .append("=")
                              .append(URLEncoder.encode(pair.value, StandardCharsets.UTF_8));
            if(i != query.size()-1)
                queryStringBuilder.append("&");
        }

        String queryString = queryStringBuilder.toString();

        return scheme + "://" +
               (userInfo == null ? "":userInfo+"@")+
               host+
               (port==0?"":":"+port)+
               (path == null?"":path)+
               (queryString.isEmpty()?"":"?"+queryString)+
               (fragment == null?"":"#"+fragment);
    }

    public UriBuilder addQuery(String key, String value) {
        Pair<String,String> pair = new Pair<>(key,value);
        query.add(pair);
        return this;
    }

    public UriBuilder setScheme(String scheme)
    {
        this.scheme = scheme;
        return this;
    }

    public UriBuilder setUserInfo(String userInfo)
    {
        this.userInfo = userInfo;
        return this;
    }

    public UriBuilder setHost(String host)
    {
        this.host = host;
        return this;
    }

    public UriBuilder setPort(int port)
    {
        this.port = port;
        return this;
    }

    public UriBuilder setPath(String path)
    {
        this.path = path;
        return this;
    }

    public UriBuilder setFragment(String fragment)
    {
        this.fragment = fragment;
        return this;
    }

    /**
     * Returns the raw, unencoded value of the first pair whose key matches, or null when none
     * matches.
     */
    public String getQueryValue(String key) {
        for(Pair<String,String> pair : query) {
            if (Objects.equals(pair.key, key))
                return pair.value;
        }
        return null;
    }

    public String getScheme()
    {
        return scheme;
    }

    public String getUserInfo()
    {
        return userInfo;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getPath()
    {
        return path;
    }

    public String getFragment()
    {
        return fragment;
    }


    /**
     * A mutable key and value holder, printed by toString as {key,value}.
     */
    public static class Pair<K,V> {
        public K key;
        public V value;

        public Pair(K key,V value){
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString()
        {
            return "{" +
                   ""+ key+","+ value +
                   '}';
        }
    }
}
