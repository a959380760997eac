package pcms2.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pcms2.framework.NestingRuntimeException;
import pcms2.framework.SignalledException;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Localizer;

/**
 * One logical job module state.
 * A such module can have different revisions that refer to
 * property values and flags defined at the moment when this revision
 * has been defined.<p>
 *
 * Some of property revisions defined in the revision list for this job
 * can be not associated with current revision of this job. It can happen
 * if one (or more) new property was defined while the service offline.
 * In the situation we can't know and don't have to know starting revision
 * for this property and other properties which not set until current moment.<br>
 *
 * To minimize the risk of state file corruption (right before or after file
 * system crash while renaming and removing files) we write revision log
 * into two files. After current revision appear in the revision log,
 * state file can (and will) be writen and removed.
 */
public final class Job extends Localizer
  implements Comparable
{
  /** Special parameter's name for use to define filenames */
  private static final String JOB_ID_PARAMETER = "job-id";

  /** Special parameter's name for use to define filenames */
  private static final String PROPERTY_ID_PARAMETER = "property-id";

  /** Special parameter's name for use in property filenames */
  private static final String REVISION_PARAMETER = "revision";

  /** List of main template parameters for a property filename */
  public static final String[] PROPERTY_FILENAME_TEMPLATE_PARAMETERS =
    { JOB_ID_PARAMETER, PROPERTY_ID_PARAMETER, REVISION_PARAMETER };

  /** List of main template parameters for a temporary job state filename */
  public static final String[] FLAGS_FILENAME_TEMPLATE_PARAMETERS =
    { JOB_ID_PARAMETER, REVISION_PARAMETER };

  /** List of main template parameters for a final job state filename */
  public static final String[] STATE_FILENAME_TEMPLATE_PARAMETERS =
    { JOB_ID_PARAMETER };

  /** Name of command to set some flag */
  private static final String SET_FLAG_COMMAND = "set";

  /** Name of command to clear some flag */
  private static final String CLEAR_FLAG_COMMAND = "clear";

  /** Name of command to revise some property */
  private static final String PROPERTY_MODIFIED_COMMAND = "property";

  /** Name of command to set current revision number */
  private static final String COMMIT_COMMAND = "revision";

  /** Extension to filename for first temporary file used in commiting */
  private static final String TEMPORARY_FILE_SUFFIX_1 = ".temp1";

  /** Extension to filename for second temporary file used in commiting */
  private static final String TEMPORARY_FILE_SUFFIX_2 = ".temp2";

  /** Job identifier */
  private final String id;

  /** Job priority */
  private final int priority;

  /** Time value for the job */
  private final long time;

  /** Time when the job last modified or 0 if the job isn't modified yet  */
  private long lastModified;

  /** repository which present in */
  private final Repository repository;

  /** Work types currently running on the job */
  private final Set works;

  /** Flags list */
  private boolean[] flags;

  /** Properties list */
  private Object[] properties;

  /** Revision number for each flag */
  private int[] flagsRevisions;

  /** Revision number for each property */
  private int[] propertiesRevisions;

  /** Full state definition filename */
  private final String stateFilename;

  /**
   * Writer for current revision flags message. We are using Writer, but
	 * property messages can be thrown into file directly.<p>
	 *
	 * This file opened with startModification call and closed at
	 * commit.
   */
  private Writer flagsFile;

  /** Substitutable map for file name creation */
  private final Map propertyTemplateMap;

  /** Current job revision number. It increases every startModification() call  */
  private int revision;

  /** Default empty revisions list */
  private static final int[] DEFAULT_REVISIONS = new int[0];

  /** Default empty flags list */
  private static final boolean[] DEFAULT_FLAGS = new boolean[0];

  /** Default empty properties list */
  private static final Object[] DEFAULT_PROPERTIES = new Object[0];

  /** List of revision identifier strings for optimization */
  private static final List revisionStrings = new ArrayList();

  /**
   * Constructor.
   *
   * @param repository repository this job associated with
   * @param id job identifier
   * @param priority job priority (higher is more important)
   * @param time time value to order jobs in queue
   * @param restore load state info from repository
   *
   * @exception ConfigurationException due to invalid job data
   * @exception IOException if cannot read job media
   */
  public Job(Repository repository, String id, int priority, long time, boolean restore)
      throws ConfigurationException, IOException
  {
    this.repository = repository;
    this.id = id;
    this.priority = priority;
    this.time = time;
    this.propertyTemplateMap = new HashMap();
    this.propertyTemplateMap.put(JOB_ID_PARAMETER, id);
    // Only job-id is in the map here, so the state filename depends on the job alone. The same map
    // is reused later for flags and property filenames.
    this.stateFilename = repository.getStateFilenameTemplate().resolve(propertyTemplateMap);
    // Default values
    flags = DEFAULT_FLAGS;
    // Start with the shared empty arrays. ensureFlag and ensureProperty replace them with fresh
    // arrays before anything is stored, so the shared instances are never written.
    properties = DEFAULT_PROPERTIES;
    flagsRevisions = DEFAULT_REVISIONS;
    propertiesRevisions = DEFAULT_REVISIONS;
    // A restored job takes its revision from the last "revision" line of its state log. A new job
    // starts at 0 with an empty state log, so it is restored even if never changed, and its first
    // startModification uses revision 1. Revision 0 therefore always means "never set".
    if (restore)
    {
      // Restore previous state
      restore(stateFilename);
    }
    else
    {
      // Create job directory
      new File(stateFilename).getParentFile().mkdirs();
      new FileWriter(stateFilename).close();
      // First possible revision number of a just created job
      revision = 0;
    }
    // Create empty work list
    works = new HashSet();
  }

  /**
   * Extend lists, if it needs.
   */
  private void ensureFlag(int id)
  {
    // Grow only when the index is past the end. The new length is the repository's current flag
    // count, not id + 1. Old values and revisions are copied, and new slots start as false with
    // revision 0.
    if (flags.length <= id)
    {
      // Extend
      int len = repository.getFlagsNumber();
      boolean[] newFlags = new boolean[len];
      System.arraycopy(flags, 0, newFlags, 0, flags.length);
      flags = newFlags;
      int[] newFlagsRevision = new int[len];
      System.arraycopy(flagsRevisions, 0, newFlagsRevision, 0, flagsRevisions.length);
      flagsRevisions = newFlagsRevision;
    }
  }

  /**
   * Extend lists, if it needs.
   */
  private void ensureProperty(int id)
  {
    // Same growth rule as ensureFlag. New slots start as a null value with revision 0.
    if (properties.length <= id)
    {
      // Extend
      int len = repository.getPropertiesNumber();
      Object[] newProperties = new Object[len];
      System.arraycopy(properties, 0, newProperties, 0, properties.length);
      properties = newProperties;
      int[] newPropertiesRevision = new int[len];
      System.arraycopy(propertiesRevisions, 0, newPropertiesRevision, 0, propertiesRevisions.length);
      propertiesRevisions = newPropertiesRevision;
    }
  }

  /**
   * Get Job identifier.
   *
   * @return job identifier
   */
  public String getId()
  {
    return id;
  }

  /**
   * Compare with other job.
   * @exception ClassCastException type of o is not equal to Job
   */
  public int compareTo(Object o)
  {
    // Order: higher priority number first, then earlier time, then id. Two jobs compare equal only
    // when all three match.
    Job job = (Job) o;
    if (priority != job.priority)
    {
      // Negative when this job's priority number is larger, which puts it ahead in the ordering.
      return job.priority - priority;
    }
    if (time > job.time)
    {
      return 1;
    }
    if (time < job.time)
    {
      return -1;
    }
    return id.compareTo(job.id);
  }

  /**
   * Get string representation
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Job@").append(Integer.toHexString(hashCode())).append("{");
    sb.append(id);
    sb.append("; priority: ").append(priority);
    sb.append("; time: ").append(time);
    sb.append("; revision: ").append(revision);
    sb.append("; flags val/rev:");
    for (int i = 0; i < flags.length; i++)
    {
      sb.append(' ').append(flags[i]).append('/').append(flagsRevisions[i]);
    }
    sb.append("; properties val/rev:");
    for (int i = 0; i < properties.length; i++)
    {
      sb.append(' ').append(properties[i]).append('/').append(propertiesRevisions[i]);
    }
    sb.append("}");
    return new String(sb);
  }

  /**
   * Get flag's value.
   *
   * @param flagId - flag identifier
   * @return current flag value
   */
  public boolean getFlag(int flagId)
  {
    ensureFlag(flagId);
    return flags[flagId];
  }

  /**
   * Get flag's current revision.
   *
   * @param flagId - flag identifier
   */
  public int getFlagRevision(int flagId)
  {
    ensureFlag(flagId);
    return flagsRevisions[flagId];
  }

  /**
   * Get property's current value.
   *
   * @param propertyId - property identifier
   * @return current property value
   */
  public Object getProperty(int propertyId)
  {
    ensureProperty(propertyId);
    return properties[propertyId];
  }

  /**
   * Get property's current revision.
   *
   * @param propertyId property's identifier
   */
  public int getPropertyRevision(int propertyId)
  {
    ensureProperty(propertyId);
    return propertiesRevisions[propertyId];
  }

  /**
   * Set flag's value and record it in the flags file.
   *
   * @param flagId flag identifier
   * @param val new value
   * @exception SignalledException flags file cannot be updated
   */
  public void setFlag(int flagId, boolean val)
    throws SignalledException
  {
    flags[flagId] = val;
    // Records the revision opened by the last startModification call, so that call must come
    // first.
    flagsRevisions[flagId] = revision;
    writeCommand(flagsFile, val ? SET_FLAG_COMMAND : CLEAR_FLAG_COMMAND,
                 repository.getFlagName(flagId));
  }

  /**
   * Get property filename template for the job.
   *
   * @param propertyId ID of property
   * @param revisionId revision ID
   */
  private String getPropertyFilename(int propertyId, int revisionId)
  {
    String name = repository.getPropertyName(propertyId);
    // The property-id and revision entries are overwritten on each call. The last values stay in
    // the shared map until the next call.
    propertyTemplateMap.put(PROPERTY_ID_PARAMETER, name);
    propertyTemplateMap.put(REVISION_PARAMETER, getRevisionString(revisionId));
    return repository.getPropertyFilenameTemplate().resolve(propertyTemplateMap);
  }

  /**
   * Get flags filename for the job.
   *
   * @param revisionId revision ID
   */
  private String getFlagsFilename(int revisionId)
  {
    // Only the revision entry is refreshed. A property-id left by an earlier getPropertyFilename
    // call stays in the map.
    propertyTemplateMap.put(REVISION_PARAMETER, getRevisionString(revisionId));
    return repository.getFlagsFilenameTemplate().resolve(propertyTemplateMap);
  }

  /**
   * Set property's value, write it to the property file and record it in the flags file.
   *
   * @param propertyId property identifier
   * @param val new value
   * @exception SignalledException problems with property or flags file
   */
  public void setProperty(int propertyId, Object val)
    throws SignalledException
  {
    // The value file for this revision is written before the "property" line is added to the flags
    // file. Restore only reads value files for properties named in a flags file.
    properties[propertyId] = val;
    propertiesRevisions[propertyId] = revision;
    String name = repository.getPropertyName(propertyId);
    String propertyFilename = getPropertyFilename(propertyId, revision);
    // Write new property's value
    FileOutputStream os = null;
    ObjectOutputStream oos = null;
    try
    {
      os = new FileOutputStream(propertyFilename);
      oos = new ObjectOutputStream(os);
      oos.writeObject(val);
    }
    catch (IOException e)
    {
      repository.externalRestart(
        message("cannot.write.property.file", id, name, propertyFilename, e.getMessage()), e);
    }
    finally
    {
      try
      {
        if (oos != null)
        {
          oos.close();
          // Closing the object stream closes the file stream too. Clearing os stops a second
          // close. If the ObjectOutputStream constructor failed, os is still set and is closed
          // below.
          os = null;
        }
      }
      catch (IOException e)
      {
        repository.externalRestart(
          message("cannot.close.property.file", id, propertyFilename, e.getMessage()), e);
      }
      finally
      {
        try
        {
          if (os != null)
          {
            os.close();
          }
        }
        catch (IOException e)
        {
          repository.externalRestart(
            message("cannot.close.property.file", id, propertyFilename, e.getMessage()), e);
        }
      }
    }
    // ..then write a command into the flags file
    writeCommand(flagsFile, PROPERTY_MODIFIED_COMMAND, name);
  }

  /**
   * Register work thread for this job.
   * It must be done to insure that a job will not be delivered to two different
   * or the same stream, because it will came for the second time earlier than
   * one iteration will be done.
   *
   * @param workType job work type name
   * @return true if worker added
   */
  public boolean startWork(String workType)
  {
    // Returns false if this work type is already registered, so the same job is not handed to a
    // second worker of that type.
    return works.add(workType);
  }

  /**
   * Start new modification: increase the revision and open its flags file.
   */
  public void startModification()
    throws SignalledException
  {
    // Each modification gets a new revision and its own flags file. Example: revision 4 becomes 5,
    // and flags file "5" is created. FileWriter truncates any leftover file with that name.
    revision++;
    // Open flag's changes revision file
    String flagsFilename = getFlagsFilename(revision);
    try
    {
      flagsFile = new FileWriter(flagsFilename);
    }
    catch (IOException e)
    {
      repository.externalRestart(message("cannot.open.flags.file", id, flagsFilename, e.getMessage()), e);
    }
  }

  /**
   * Commit current modification.
   */
  public void commit()
    throws SignalledException
  {
    lastModified = System.currentTimeMillis();
    // Open the state file
    Writer stateFile;
    try
    {
      // Append mode: the state file is a log of "revision N" lines, one per commit.
      stateFile = new FileWriter(stateFilename, true);
    }
    catch (IOException e)
    {
      repository.externalRestart(message("cannot.open.state.file", id, stateFilename, e.getMessage()), e);
      return;
    }
    // Commit
    try
    {
      commit(stateFile);
    }
    finally
    {
      // Try to close the state file
      try
      {
        stateFile.close();
      }
      catch (IOException e)
      {
        repository.externalRestart(message("cannot.close.state.file", id, stateFilename, e.getMessage()), e);
      }
    }
  }

  /**
   * Commit current modification in the specified state file.
   *
   * @param stateFile stream to commit command in
   * @exception SignalledException
   */
  private void commit(Writer stateFile)
    throws SignalledException
  {
    // Close flags file.
    try
    {
      // The flags file is closed before its revision is appended to the state log. So any revision
      // listed in the log has a complete flags file for restore to read.
      flagsFile.close();
      flagsFile = null;
    }
    catch (IOException e)
    {
      repository.externalRestart(message("cannot.close.flags.file", id, getFlagsFilename(revision), e.getMessage()), e);
    }
    // Write a command into the state file to commit the modification
    writeCommand(stateFile, COMMIT_COMMAND, getRevisionString(revision));
  }

  /**
   * Write state command to specified writer.
   *
   * @param writer - state output stream
   * @param command - state command
   * @param argument - command argument
   */
  private void writeCommand(Writer writer, String command, String argument)
    throws SignalledException
  {
    try
    {
      // Format is one "command argument" pair per line. Flushing after each line puts it in the
      // file right away, not only at close.
      writer.write(command);
      writer.write(" ");
      writer.write(argument);
      writer.write("\n");
      writer.flush();
    }
    catch (IOException e)
    {
      repository.externalRestart(message("cannot.write.command.to.file", id, e.getMessage()), e);
    }
  }

  /**
   * Unregister work for this job.
   *
   * @param workType job work type name
   */
  public void stopWork(String workType)
  {
    // Stopping a work type that was never started, or was already stopped, throws.
    if (!works.remove(workType))
    {
      throw
        new NestingRuntimeException("Stopping not started work `" + workType + "`");
    }
  }

  /**
   * Restore state of this job.
   *
   * @param stateFilename - state file for the job
   * @exception ConfigurationException - job state file has incorrect format
   * @exception IOException state file is inaccessible for reading
   */
  private void restore(String stateFilename)
      throws ConfigurationException, IOException
  {
    List filesToDelete = new ArrayList();
    String temp1StateFilename = stateFilename + TEMPORARY_FILE_SUFFIX_1;
    String temp2StateFileName = stateFilename + TEMPORARY_FILE_SUFFIX_2;
    File stateFile = new File(stateFilename);
    File temp1StateFile = new File(temp1StateFilename);
    File temp2StateFile = new File(temp2StateFileName);
    // Get state name
    File file;
    int stateFileIndex; // 0 -> stateFile, 1 -> temp1StateFile
    // Prefer the real state file. temp1 is used only when the state file is gone, which happens
    // when a compaction deleted it but stopped before its rename.
    if (stateFile.exists())
    {
      file = stateFile;
      stateFileIndex = 0;
    }
    else if (new File(temp1StateFilename).exists())
    {
      file = temp1StateFile;
      stateFileIndex = 1;
    }
    else
    {
      throw new ConfigurationException(message("state.file.not.found", id));
    }
    // Read the file with changesets and restore all (last good!) revisions from the file
    Reader reader = new FileReader(file);
    StreamTokenizer tokenizer = new StreamTokenizer(reader);
    int commandNo = 0; // Number of command
    int initial_revision = 0; // Starting revision
    try
    {
      // Each entry must be "revision N". StreamTokenizer parses N as a double, so it is rounded
      // back to int.
      while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
      {
        ++commandNo;
        if (!(tokenizer.ttype == tokenizer.TT_WORD &&
          COMMIT_COMMAND.equals(tokenizer.sval)))
        {
          throw new ConfigurationException(message("command.expected",
            id, stateFilename, new Integer(tokenizer.lineno())));
        }
        // Revision number
        if (tokenizer.nextToken() != tokenizer.TT_NUMBER)
        {
          throw new ConfigurationException(message("revision.expected",
            id, stateFilename, new Integer(tokenizer.lineno())));
        }
        revision = (int) Math.round(tokenizer.nval);
        // Restore
        restoreRevision(revision, filesToDelete);
        // initial_revision holds the first logged revision, and revision ends as the last one. An
        // empty log leaves both at 0, and a one-line log makes them equal. In both cases no
        // rewrite happens.
        if (commandNo == 1)
        {
          initial_revision = revision;
        }
      }
    }
    finally
    {
      reader.close();
    }
    // Restore all known property values from revisions, where they was defined
    // Properties can be not defined (revisionId == 0)
    for (int propertyIndex = 0; propertyIndex < properties.length; propertyIndex++)
    {
      // Only properties named in some flags file have a non-zero revision. Their value is read
      // from the file of the last revision that set them.
      if (propertiesRevisions[propertyIndex] != 0)
      {
        // Property is defined, restore it value
        String filename = getPropertyFilename(propertyIndex, propertiesRevisions[propertyIndex]);
        InputStream fis = null;
        ObjectInputStream ois = null;
        try {
          fis = new FileInputStream(filename);
          ois = new ObjectInputStream(fis);
          properties[propertyIndex] = ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
          throw new ConfigurationException(message("unknown.property.class",
            id, repository.getPropertyName(propertyIndex), e.getMessage()));
        }
      	finally
      	{
      	  // Close inputs
      	  if (fis != null)
      	  {
      	    fis.close();
      	  }
      	  if (ois != null)
      	  {
      	    ois.close();
      	  }
      	}
      }
    }
    // Write new state file, if need
    if (revision != initial_revision)
    {
      // The compacted log goes to a temp file that is not the one just read. Example: reading
      // temp1 means writing temp2.
      File tempStateFile = stateFileIndex != 0 ? temp2StateFile : temp1StateFile;
      Writer writer = new FileWriter(tempStateFile);
      try
      {
        // Replays the whole current state as one new revision. Example: a log of revisions 3, 4
        // and 7 becomes a single "revision 8" line. Cleared flags and null properties are skipped
        // because those are the defaults.
        startModification();
        // Set all flags
        for (int flagIndex = 0; flagIndex < flags.length; flagIndex++)
        {
          if (flags[flagIndex])
          {
            setFlag(flagIndex, flags[flagIndex]);
          }
        }
        // Set all properties
        for (int propertyIndex = 0; propertyIndex < properties.length; propertyIndex++)
        {
          if (properties[propertyIndex] != null)
          {
            setProperty(propertyIndex, properties[propertyIndex]);
          }
        }
        commit(writer);
      }
      finally
      {
        writer.close();
      }
      // Move temporary file to permanent and delete all revisions
      if ((stateFileIndex == 0) && !file.delete())
      {
        throw new IOException(message("cannot.delete.state.file", id, stateFilename));
      }
      if (!tempStateFile.renameTo(stateFile))
      {
        throw new IOException(message("cannot.rename.state.file", id, tempStateFile, stateFile));
      }
      // filesToDelete holds the flags and property files of all revisions read above. They are
      // removed only after the new state file is in place. Files of the new revision are not in
      // the list.
      for (Iterator i = filesToDelete.iterator(); i.hasNext(); )
      {
        String filename = (String) i.next();
        if (!new File(filename).delete())
        {
          throw new IOException(message("cannot.delete.file", id, filename));
        }
      }
    }
    else // no state file writing
    {
      // No compaction was needed. If only temp1 was found, it already holds a valid log and just
      // needs the real name.
      if (stateFileIndex != 0)
      {
        if (!temp1StateFile.renameTo(stateFile))
        {
          throw new IOException(message("cannot.rename.state.file2", id, temp1StateFilename, stateFilename));
        }
      }
    }
  }

  /**
   * Restore one revision of this job.
   *
   * @param revision revision to restore
   * @param filesToDelete list of property's filenames to bee deleted later
   * @exception IOException filesystem i/o problem
   * @exception ConfigurationException invalid flags file
   */
  private void restoreRevision(int revision, List filesToDelete)
    throws IOException, ConfigurationException
  {
    // Open the file
    String filename = getFlagsFilename(revision);
    filesToDelete.add(filename);
    Reader reader = new FileReader(filename);
    // Create a stream tokenizer
    StreamTokenizer tokenizer = new StreamTokenizer(reader);
    tokenizer.resetSyntax();
    tokenizer.whitespaceChars(0, ' ');
    tokenizer.wordChars('!', '\u00ff');
    try
    {
      while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
      {
        // Command
        int command_lineno = tokenizer.lineno();
        if (tokenizer.ttype != tokenizer.TT_WORD)
        {
          throw new ConfigurationException(
            message("state.command.expected", id, filename, new Integer(command_lineno)));
        }
        String command = tokenizer.sval;
        // Argument
        if (tokenizer.nextToken() != tokenizer.TT_WORD)
        {
          throw new ConfigurationException(
            message("state.argument.expected", id,
                    filename, new Integer(tokenizer.lineno())));
        }
        String argument = tokenizer.sval;
        // Apply command
        if (SET_FLAG_COMMAND.equals(command))
        {
          int flagIndex = repository.getFlagIndex(argument);
          ensureFlag(flagIndex);
          flags[flagIndex] = true;
          flagsRevisions[flagIndex] = revision;
        }
        else if (CLEAR_FLAG_COMMAND.equals(command))
        {
          int flagIndex = repository.getFlagIndex(argument);
          ensureFlag(flagIndex);
          flags[flagIndex] = false;
          flagsRevisions[flagIndex] = revision;
        }
        else if (PROPERTY_MODIFIED_COMMAND.equals(command))
        {
          int index = repository.getPropertyIndex(argument);
          ensureProperty(index);
          // Only the revision is recorded here. The value is loaded once the whole log has been
          // replayed, so earlier revisions' value files are never read.
          propertiesRevisions[index] = revision;
          // Every revision's value file is queued, including the latest. Compaction writes the
          // current value under the new revision before these are deleted.
          filesToDelete.add(getPropertyFilename(index, revision));
        }
        else // Unknown command
        {
          throw new ConfigurationException(
            message("unknown.state.command", id,
                    command, filename, new Integer(command_lineno)));
        }
      }
    }
    finally
    {
      reader.close();
    }
  }

  /**
   * compress state files
   *
   * @exception IOException I/O problem
   * @exception ConfigurationException invalid property data information
   */
  public void compress()
    throws IOException, ConfigurationException
  {
    // Save revisions lists
    int[] flagsRevisions = this.flagsRevisions.clone();
    int[] propertiesRevisions = this.propertiesRevisions.clone();
    // Only properties named in the log are read back
    Arrays.fill(this.propertiesRevisions, 0);
    // Restore
    restore(stateFilename);
    // Restore revisions lists
    System.arraycopy(flagsRevisions, 0, this.flagsRevisions, 0, flagsRevisions.length);
    System.arraycopy(propertiesRevisions, 0, this.propertiesRevisions, 0, propertiesRevisions.length);
  }

  /**
   * Get time witch this job last modified.
   *
   * @return last modification time or 0 if this job was not modified since startup
   */
  public long getLastModified()
  {
    return lastModified;
  }

  /**
   * Get revision number as a string.
   *
   * @param revision revision number
   */
  private static String getRevisionString(int revision)
  {
    // The cache is shared by all jobs and filled densely up to the highest revision requested.
    // Example: asking for 3 on an empty cache adds "0" to "3", so the index always equals the
    // number.
    synchronized (revisionStrings)
    {
      while (revisionStrings.size() <= revision)
      {
        revisionStrings.add(Integer.toString(revisionStrings.size()));
      }
      return (String) revisionStrings.get(revision);
    }
  }
}
