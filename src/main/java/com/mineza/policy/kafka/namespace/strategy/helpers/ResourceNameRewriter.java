/*
 * Static helpers that put the namespace prefix on names bound for the broker and take it off names
 * coming back. They keep no state, so calls can come in any order.
 */
package com.mineza.policy.kafka.namespace.strategy.helpers;

/**
 * Adds and removes the namespace prefix on resource names (topics, groups, transactional ids).
 * The prefix already holds the separator.
 */
public final class ResourceNameRewriter {

    private ResourceNameRewriter() {}

    /**
     * Returns the prefix followed by the name; a null name stays null. An empty name gives the
     * prefix alone, so callers skip empty ids themselves.
     */
    public static String addPrefix(String name, String prefix) {
        return name == null ? null : prefix + name;
    }

    public static boolean hasPrefix(String name, String prefix) {
        return name != null && name.startsWith(prefix);
    }

    /**
     * Returns the name without its leading prefix, or null when the name is null or does not
     * carry the prefix.
     */
    public static String stripPrefix(String name, String prefix) {
        // With prefix "team-a.", "team-a.orders" gives "orders" and "team-b.orders" gives null, so
        // a caller can tell a name from outside the namespace apart from a stripped one.
        return hasPrefix(name, prefix) ? name.substring(prefix.length()) : null;
    }

    /**
     * Returns the stripped name, or the name unchanged when it does not carry the prefix.
     */
    public static String stripPrefixOrKeep(String name, String prefix) {
        // With prefix "team-a.", "team-b.orders" comes back as it is, so a non-null name never
        // turns into null here.
        return hasPrefix(name, prefix) ? name.substring(prefix.length()) : name;
    }
}
