/*
 * Stand-in for the host platform's metadata cache: the type of an entity, by name.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entityName) {
        return DynamicObjectType.of(entityName);
    }
}
