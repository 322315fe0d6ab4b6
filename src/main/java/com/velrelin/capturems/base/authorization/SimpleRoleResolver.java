/*
 * Maps user names case-insensitively to role lists, which are read from numbered user.N config
 * entries or set through configureUser. Names are stored lower-cased and lookups lower-case the
 * given name, so each access uses that key form. getConfigurationAsMap writes the entries back in
 * the same user.N format that the constructor reads.
 */
package com.velrelin.capturems.base.authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SimpleRoleResolver implements RoleResolver {
    public static final String TYPE = "simple";

    private Map<String, List<String>> rolesByUser = new HashMap<>();

    public SimpleRoleResolver(){
    }

    public SimpleRoleResolver(Map<String, String> config, String defaultRole) {
        // Reads user.0, user.1 and so on, and stops at the first missing index, so a gap hides
        // every later entry.
        for (int i = 0; config.containsKey("user." + i); i++) {
            String userCfg = config.get("user." + i);
            // e.g. "Alice: admin, ,user" gives alice mapped to [admin, user]; an entry with no
            // colon, or one that starts with it, maps the whole lower-cased entry to defaultRole.
            int p = userCfg.indexOf(':');
            if (p > 0) {
                String user = userCfg.substring(0, p).trim();
                String[] roles = StringUtils.split(userCfg.substring(p+1), ",");
                List<String> rolesTrimmed = new ArrayList<>();
                for (String role : roles) {
                    role = role.trim();
                    if (role.length() > 0)
                        rolesTrimmed.add(role);
                }
                rolesByUser.put(user.toLowerCase(), rolesTrimmed); // lower case for case insensitive compare
            } else {
                rolesByUser.put(userCfg.toLowerCase(), Arrays.asList(defaultRole));
            }
        }
    }

    @Override
    public List<String> getRolesOfUser(String userName) {
        return rolesByUser.get(userName.toLowerCase());
    }

    public void reset(){
        this.rolesByUser.clear();
    }

    /**
     * Null roles removes the user; otherwise the stored key is lower-cased and trimmed.
     */
    public void configureUser(String userName, List<String> roles) {
        if(roles != null)
            this.rolesByUser.put(userName.toLowerCase().trim(), roles);
        else
            this.rolesByUser.remove(userName.toLowerCase());
    }

    public List<String> getUsers() {
        return new ArrayList<String>(this.rolesByUser.keySet());
    }

    public Map<String, String> getConfigurationAsMap() {
        Map<String, String> m = new HashMap<>();
        m.put("type", TYPE);
        int userNo = 0;
        for (Map.Entry<String, List<String>> entry : rolesByUser.entrySet()) {
            String key = entry.getKey();
            StringBuilder value = new StringBuilder();
            for (String role : entry.getValue()) {
                value.append(value.length() == 0 ? ':' : ',');
                value.append(role);
            }
            // Indices follow the map's iteration order, so they can differ between calls but
            // always run from 0 without gaps; a user with no roles is written as "name:", which
            // the constructor reads back as an empty list.
            m.put("user." + (userNo++), key + (value.length() == 0 ? ":" : value.toString()));
        }
        return m;
    }
}
