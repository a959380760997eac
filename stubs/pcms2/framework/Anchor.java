// Stand-in for the host component framework, not the real one: an object that stops with the component that created it.
package pcms2.framework;

public interface Anchor extends BoundObject
{
}
