// Stand-in for Forge ArtifactVersion: members this mod calls, plain behaviour.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
