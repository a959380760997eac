package pcms2.services.repository;

import java.io.Serializable;

/**
 * Which jobs to take, by flag values, and which properties their snapshots hold.
 */
public class JobRequest implements Serializable
{
  /** Flags to match; null matches every job. */
  public final FlagRequest[] flags;

  /** Properties in the snapshots; null for none. */
  public final String[] properties;

  /**
   * The arrays are kept as given, not copied.
   */
  public JobRequest(FlagRequest[] flags, String[] properties)
  {
    this.flags = flags;
    this.properties = properties;
  }

  /**
   * Called for a job whose flags matched; takes every one, for a subclass to narrow.
   */
  public boolean accept(JobSnapshot snapshot)
  {
    return true;
  }

  /**
   * A job matches only when every flag request matches. For example, f with mask 1 and g with mask
   * 2 take a job with f set and g clear.
   */
  public static class FlagRequest implements Serializable
  {
    public final String name;

    /** 1: the flag must be set, 2: it must be clear, 3: any value */
    public final int mask;

    public FlagRequest(String name, int mask)
    {
      this.name = name;
      this.mask = mask;
    }
  }
}
