// Stand-in for the host platform's named metadata element.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
