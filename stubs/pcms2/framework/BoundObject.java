// Stand-in for the host component framework, not the real one: an object whose stop the host reports.
package pcms2.framework;

public interface BoundObject
{
}
