/*
 * Stand-in for the host platform's entity metadata. The host reads an entity's properties from its
 * designer metadata; this stand-in has none, so a type's properties are those its records carry: a
 * property is added when a record of the type is given a value for it. Types are kept by name, one
 * per entity or entry, and forgotten when the in-memory store is cleared.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DynamicObjectType {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final Set<String> properties = ConcurrentHashMap.newKeySet();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The shared type of that entity or entry name. */
    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    public static void clearTypes() {
        TYPES.clear();
    }

    public String getName() {
        return name;
    }

    /** The property of that name, or null when no record of this type carries it. */
    public DynamicProperty getProperty(String propertyName) {
        return properties.contains(propertyName) ? new DynamicProperty(propertyName) : null;
    }

    public List<DynamicProperty> getProperties() {
        return properties.stream().sorted().map(DynamicProperty::new).collect(Collectors.toList());
    }

    /** Every bill entity of this module has its main organisation in "org". */
    public String getMainOrg() {
        return "org";
    }

    public void addProperty(String propertyName) {
        properties.add(propertyName);
    }
}
