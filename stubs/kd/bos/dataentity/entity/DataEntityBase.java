/*
 * Stand-in for the host platform's data entity base: what every data object of the host has, its
 * primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
