package pcms2.services.repository;

/**
 * Snapshot whose flags and properties can be changed, then applied to the job.
 * @see JobControlService#applyImage
 */
public interface JobImage extends JobSnapshot
{
  /**
   * Throws for a flag not named when the image was made.
   */
  void setFlag(String name, boolean value) throws NoSuchFlagException;

  void setProperty(String name, Object value) throws NoSuchPropertyException;
}
