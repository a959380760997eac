/*
 * Keeps every job in memory by id. The jobs are rebuilt at activation from an append-only archive
 * of "id priority time" records, and createJob appends one record for each new job. An image
 * applied to a job is passed to every registered JobQueue and is also filed by modification time
 * in compressQueue. Compressor threads wait until compressInterval has passed since that change
 * and compress the job only if nothing changed it since. Queue events reach listeners through the
 * notifications queue, which notifier threads drain. configure must run before activate, which
 * restores, opens the archive, starts the threads and then registers the four services; passivate
 * closes the archive and stops the threads.
 */
package pcms2.repository;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import pcms2.framework.BaseComponent;
import pcms2.framework.ComponentContext;
import pcms2.framework.IThread;
import pcms2.framework.NestingRuntimeException;
import pcms2.framework.SignalledException;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Template;
import pcms2.framework.util.collections.Queue;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobManagementService;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;

/**
 * Implementation of job repository (queue).
 * Keep track of all the job and their states.
 * Expose some interfaces to support job management functions.
 * @see JobControlService
 * @see JobManagementService
 * @see JobProcessingService
 * @see JobQueryService
 */
public final class Repository extends BaseComponent
{
 /**
  * This is the minimum number of digits, not a cap: index 123456 yields ".123456".
  */
 private static final int ID_SUFFIX_WIDTH = 5;
 
 private static final String PROPERTY_FILENAME_TEMPLATE_ATTRIBUTE = "properties";
 private static final String STATE_FILENAME_TEMPLATE_ATTRIBUTE = "job-state";
 private static final String FLAGS_FILENAME_TEMPLATE_ATTRIBUTE = "flags";
 private static final String JOB_ARCHIVE_FILENAME_ATTRIBUTE = "job-archive";
 private static final String COMPRESS_THREADS_ATTRIBUTE = "compress-threads";
 private static final String COMPRESS_INTERVAL_ATTRIBUTE = "compress-interval";
 private static final String NOTIFY_THREADS_ATTRIBUTE = "notify-threads";
 
 /**
  * Notification type codes that JobQueue passes to addNotification and that Notifier switches on
  * to pick the listener method.
  */
 public static final int JOB_ADDED = 0;
 public static final int JOB_CHANGED = 1;
 public static final int JOB_REMOVED = 2;
 
 /**
  * Each name list is guarded by synchronizing on the list itself, never on the repository.
  */
 private final NameList flags = new NameList();
 private final NameList properties = new NameList();
 /**
  * Guarded by its own monitor, which createJob also holds while it generates ids, so two
  * concurrent calls cannot get the same suffix.
  */
 private final Map jobs = new HashMap(); 
 /**
  * Every queue here receives jobModified for each applied change until unbindJobQueue removes it.
  */
 private final List queues = new ArrayList();
 /** Number of jobs in the archive, skipped ones included; job id suffixes count on from it. */
 private int archivedJobs;

 private JobControlServer jobControlServer;
 private JobQueryServer jobQueryServer;
 private JobProcessingServer jobProcessingServer;
 private JobManagementServer jobManagementServer;
 private IThread[] compressors;
 private long compressInterval; //to merge fast changing job properties
 private IThread[] notifiers;
 
 /**
  * Filled by addNotification and emptied by the notifier threads; an InterruptedException while
  * they take from it ends them.
  */
 private final Queue notifications = new Queue();
 /**
  * Maps last-modified time to the list of jobs changed in that millisecond.
  */
 private final SortedMap compressQueue = new TreeMap();
 
 /**
  * Set in activate from the inherited context and used to request a restart by configuration.
  */
 public ComponentContext context;
 
 private Template propertyFilenameTemplate;
 private Template flagsFilenameTemplate;
 private Template stateFilenameTemplate;
 private File jobArchiveFile;
 /**
  * Opened for append in activate. It is also the lock that keeps concurrent archive records from
  * interleaving.
  */
 private Writer jobArchive;
 
 //------------------------------------------------------------------------------------------------------------
 //-------------------------------------------------------------------------------------  Lifecycle handling --
 //------------------------------------------------------------------------------------------------------------

 /* Inherited */ protected void configure() throws ConfigurationException
 {
  log.debug(message("configuring"));  //$NON-NLS-1$
  this.propertyFilenameTemplate = config.getTemplate(PROPERTY_FILENAME_TEMPLATE_ATTRIBUTE, Job.PROPERTY_FILENAME_TEMPLATE_PARAMETERS);
  this.flagsFilenameTemplate = config.getTemplate(FLAGS_FILENAME_TEMPLATE_ATTRIBUTE, Job.FLAGS_FILENAME_TEMPLATE_PARAMETERS);
  this.stateFilenameTemplate = config.getTemplate(STATE_FILENAME_TEMPLATE_ATTRIBUTE, Job.STATE_FILENAME_TEMPLATE_PARAMETERS);
  // Thread counts come from configuration; a count of 0 starts no threads of that kind. The arrays
  // are filled in activate.
  this.compressors = new IThread[config.getInt(COMPRESS_THREADS_ATTRIBUTE)];
  this.notifiers = new IThread[config.getInt(NOTIFY_THREADS_ATTRIBUTE)];
  this.compressInterval = config.getDuration(COMPRESS_INTERVAL_ATTRIBUTE);
  this.jobArchiveFile = new File(config.getString(JOB_ARCHIVE_FILENAME_ATTRIBUTE));
  log.debug(message("configured"));  //$NON-NLS-1$
 }

 /* Inherited */ protected void activate() throws IOException, ConfigurationException
 {
  log.debug(message("starting"));  //$NON-NLS-1$
  this.context = super.context;
  
  // Restore state from archive
  
  if (this.jobArchiveFile.exists()) this.restore();
  else
  {
   // With no archive yet, its parent directory is created so that the FileWriter below can create
   // the file.
   File parent = this.jobArchiveFile.getParentFile();
   if (parent != null) parent.mkdirs();
  }
  // Append mode keeps the restored records, and new job records follow them.
  this.jobArchive = new FileWriter(this.jobArchiveFile.getPath(), true);
  
  // Prepare worker threads
  
  Runnable compressor = new Compressor();
  // One Compressor instance serves all compressor threads; they share work only through
  // compressQueue's monitor.
  for (int i = 0; i < compressors.length; i++) 
   this.compressors[i] = startThread(compressor, "compressor-" + i); //$NON-NLS-1$
  
  Runnable notifier = new Notifier();
  for (int i = 0; i < notifiers.length; i++) 
   this.notifiers[i] = startThread(notifier, "notifier-" + i); //$NON-NLS-1$
  
  // Create services
  
  this.jobControlServer = new JobControlServer(this);
  // Services are registered last, so they can only be reached once restore has filled the job map
  // and the worker threads are running.
  registerService(null, JobControlService.class, this.jobControlServer);
  this.jobProcessingServer = new JobProcessingServer(this);
  registerService(null, JobProcessingService.class, this.jobProcessingServer);
  this.jobQueryServer = new JobQueryServer(this);
  registerService(null, JobQueryService.class, this.jobQueryServer);
  this.jobManagementServer = new JobManagementServer(this);
  registerService(null, JobManagementService.class, this.jobManagementServer);

  log.debug(message("started"));  //$NON-NLS-1$
 }
 
 private void restore() throws IOException, ConfigurationException
 {
  if (!this.jobArchiveFile.exists()) return;
  log.info(message("restoring.state")); //$NON-NLS-1$
  final Reader jobArchive = new FileReader(this.jobArchiveFile);
  try 
  {
   // Marking '-', '.' and '/' as word characters keeps an id such as "a.00042" in a single word
   // token; the two numbers after it are parsed as numbers.
   StreamTokenizer tokenizer = new StreamTokenizer(jobArchive);
   tokenizer.wordChars('-', '-');
   tokenizer.wordChars('.', '.');
   tokenizer.wordChars('/', '/');
   // Each record is three tokens: an id word, then priority and time as numbers. Line breaks count
   // only as whitespace, so records are split by token count, not by line.
   while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
   {
    // id
    if (tokenizer.ttype != StreamTokenizer.TT_WORD) 
     throw new ConfigurationException(message("job.id.expected", this.jobArchiveFile.getPath(), new Integer(tokenizer.lineno()))); //$NON-NLS-1$
    String id = tokenizer.sval;
    // priority
    if (tokenizer.nextToken() != StreamTokenizer.TT_NUMBER)
     throw new ConfigurationException(message("job.priority.expected", this.jobArchiveFile.getPath(), new Integer(tokenizer.lineno()))); //$NON-NLS-1$
    int priority = (int)Math.round(tokenizer.nval);
    // time
    if (tokenizer.nextToken() != StreamTokenizer.TT_NUMBER)
     throw new ConfigurationException(message("job.time.expected", this.jobArchiveFile.getPath(), new Integer(tokenizer.lineno()))); //$NON-NLS-1$
    long time = Math.round(tokenizer.nval);
    // Every record read is counted, including one whose Job fails below, so createJob's suffixes
    // continue from the number of archive records.
    this.archivedJobs++;
    //create job
    if (this.jobs.containsKey(id)) throw new ConfigurationException(message("duplicated.job.is", id)); //$NON-NLS-1$
    try 
    { 
     // A Job that fails with ConfigurationException is logged and left out of the map; an
     // IOException passes out of restore.
     this.jobs.put(id, new Job(this, id, priority, time, true));
    } 
    catch (ConfigurationException e) 
    {
     this.log.error(e.getMessage(), e);
    }
    // Progress is measured by jobs actually in the map, so skipped records do not advance it.
    if (this.jobs.size() % 100 == 0) this.log.info(message("jobs.restored", new Integer(this.jobs.size()))); //$NON-NLS-1$
    this.log.debug(message("job.restored", id)); //$NON-NLS-1$
   }
  } 
  finally
  {
   // The reader is closed even when a malformed record aborts parsing.
   jobArchive.close();
  }
  this.log.info(message("restored.state")); //$NON-NLS-1$
 }
 
 /* Inherited */ protected void passivate() 
 {
  log.global(message("stopping")); //$NON-NLS-1$
  if (this.jobArchive != null) 
  {
   try 
   {
    this.jobArchive.close();
   } 
   catch (IOException e) 
   {
    log.fatal(message("cannot.close.job.archive", this.jobArchiveFile, e.getMessage()), e); //$NON-NLS-1$
   }
  }
  // All threads are interrupted first and only then joined, so they wind down together. The null
  // checks cover passivate running after a configure or activate that did not complete.
  if (this.compressors != null) for (int i = 0; i < this.compressors.length; i++) 
  {
   IThread compressor = this.compressors[i];
   if (compressor != null) compressor.interrupt();
  }
  if (this.notifiers != null) for (int i = 0; i < this.notifiers.length; i++) 
  {
   IThread notifier = this.notifiers[i];
   if (notifier != null) notifier.interrupt();
  }

  if (this.compressors != null) for (int i = 0; i < this.compressors.length; i++) 
  {
   IThread compressor = this.compressors[i];
   if (compressor != null) compressor.joinForce();
  }
  if (this.notifiers != null) for (int i = 0; i < this.notifiers.length; i++) 
  {
   IThread notifier = this.notifiers[i];
   if (notifier != null) notifier.joinForce();
  }
  log.global(message("stopped")); //$NON-NLS-1$
 }
 
 //------------------------------------------------------------------------------------------------------------
 //--------------------------------------------------------------------------------------------  Name lists --
 //------------------------------------------------------------------------------------------------------------
 
 private static final int getNameIndex(NameList list, String name)
 {
  // Lookup and insertion happen under one lock, so two callers asking for the same new name get
  // one code. On an empty list, "x" gets 0, then "y" gets 1, and "x" again gets 0.
  synchronized (list)
  {
   int index = list.getIndex(name); 
   if (index < 0) index = list.add(name);
   return index;
  }
 }
  
 /**
  * Asking for an unknown flag or property name registers it, so the counts below grow with each
  * new name. The name getters throw on an index outside the list.
  */
 public int getFlagIndex(String name) { return getNameIndex(this.flags, name); }
 public String getFlagName(int index) { synchronized (this.flags) { return this.flags.getName(index); } }
 public int getPropertyIndex(String name) { return getNameIndex(this.properties, name); }
 public String getPropertyName(int index) { synchronized(this.properties) { return this.properties.getName(index); } }
 public int getFlagsNumber() { synchronized (this.flags) { return this.flags.getSize(); } }
 public int getPropertiesNumber() { synchronized(this.properties) { return this.properties.getSize(); } }

 //------------------------------------------------------------------------------------------------------------
 //-------------------------------------------------------------------  Job methods (may be called inside) --
 //------------------------------------------------------------------------------------------------------------
 
 public String createJob(String idPrefix, int priority) throws SignalledException
 {
  checkSignalled();
  long time;
  String id;
  // The clock is read, the id is built and the Job is stored under the jobs lock. The archive
  // write follows without that lock.
  synchronized (this.jobs)
  {
   time = System.currentTimeMillis();
   // The suffix comes from the count of archived jobs, skipped ones included. For example, with 42
   // archived jobs and prefix "a" the id is "a.00042".
   id = idPrefix + createIdSuffix(this.archivedJobs++); 
   try 
   {
    // The Job is built with the last argument false, where restore passes true. An IOException
    // logs, calls restart() and re-checks the signalled state before going on.
    this.jobs.put(id, new Job(this, id, priority, time, false));
   } 
   catch (ConfigurationException e) 
   {
    this.log.fail("ConfigurationException cannot be catched here", e); //$NON-NLS-1$
   } 
   catch (IOException e) 
   {
    this.log.fatal(e.getMessage(), e); //$NON-NLS-1$
    this.restart();
    checkSignalled();
   }
  }
  try 
  {
   // Written after the jobs lock is released, under the archive's own lock so records never
   // interleave, and flushed per record; the line format must match what restore() parses.
   synchronized (this.jobArchive)
   {
    this.jobArchive.write(id);
    this.jobArchive.write(" "); //$NON-NLS-1$
    this.jobArchive.write(Integer.toString(priority));
    this.jobArchive.write(" "); //$NON-NLS-1$
    this.jobArchive.write(Long.toString(time));
    this.jobArchive.write("\n"); //$NON-NLS-1$
    this.jobArchive.flush();
   }
  } 
  catch (IOException e) 
  {
   this.log.fatal(message("cannot.write.job.archive", this.jobArchiveFile, e.getMessage()), e); //$NON-NLS-1$
   // A failed archive write logs and requests a restart by configuration; the id is still
   // returned.
   this.context.restartByConfiguration();
  }
  return id; 
 }
 
 /**
  * Creates job identifier for specified index. 
  * Job identifier consists of prefix and suffix, separated by dot. 
  * Job identifier prefix is specified in queue;
  * job suffix is generated by a queue from the run index.
  * This routine generates id suffix using a job index. 
  * Index is interpreted as a decimal integer and placed to fixed size string. 
  * Default size is 5 digits ("00000"-"99999"). ID suffix is preceded by dot.
  * @param runIndex index to interpret
  * @return a string id suffix for specified index
  */
 private static String createIdSuffix(final int runIndex) 
 {
  StringBuffer suffix = new StringBuffer(ID_SUFFIX_WIDTH + 1);
  // For 42 the buffer holds "42", zeros padded in front give "00042", and the dot gives ".00042".
  suffix.append(runIndex);
  while (suffix.length() < ID_SUFFIX_WIDTH) suffix.insert(0, "0"); //$NON-NLS-1$
  suffix.insert(0, "."); //$NON-NLS-1$
  return suffix.toString();
 }
 
 public Job getJob(String id) throws SignalledException, JobControlService.NoSuchJobException
 {
  checkSignalled();
  Job job;
  synchronized (this.jobs)
  {
   // The map is read under its lock. A missing id raises NoSuchJobException instead of returning
   // null.
   job = (Job)this.jobs.get(id);
  }
  if (job == null) throw new JobControlService.NoSuchJobException(message("job.not.found", id)); //$NON-NLS-1$
  return job;
 }
 
 public boolean applyImage(Image image) throws SignalledException
 {
  Job job = getJob(image.getId());
  // The job's monitor is held across apply, queue fan-out and compressQueue filing, and Compressor
  // takes the same monitor. The lock order is job, then queues, then compressQueue; createJobQueue
  // takes jobs before each job.
  synchronized (job)
  {
   // When apply reports no change, the queues and compressQueue are left untouched and false is
   // returned.
   if (image.apply(job)) 
   {
    synchronized (this.queues)
    {
     Iterator i = this.queues.iterator();
     while (i.hasNext()) 
     {
      JobQueue queue = (JobQueue)i.next(); 
      queue.jobModified(job);
     }
    }
    synchronized (this.compressQueue)
    {
     // The key is the job's last-modified time after apply. Jobs changed in the same millisecond
     // share a list, and the contains check files a job only once per key.
     Long time = new Long(job.getLastModified());
     List changed = (List)this.compressQueue.get(time);
     if (changed == null) this.compressQueue.put(time, changed = new ArrayList());
     if (!changed.contains(job)) changed.add(job);
     // Wakes compressor threads waiting for an entry.
     this.compressQueue.notifyAll();
    }
    return true;
   }
  }
  return false;
 }
 
 public JobQueue createJobQueue(JobRequest request)
 {
  JobQueue queue = new JobQueue(this, request);
  // The queue is registered before the scan, so a change applied during the scan also reaches it
  // through applyImage.
  synchronized(this.queues){ this.queues.add(queue); }
  synchronized(this.jobs)
  {
   // The jobs lock is held for the whole scan, so createJob cannot add a job while it runs.
   Iterator i = this.jobs.values().iterator();
   while (i.hasNext())
   {
    Job job = (Job)i.next();
    // simulate recent job modification, put job in newly created queue
    synchronized (job) { queue.jobModified(job); } // brute force and waste, but only once for queue
   }
  }
  return queue;
 }
 
 public void unbindJobQueue(JobQueue queue)
 {
  // Later changes are no longer passed to the queue; images it already holds stay in it.
  synchronized(this.queues){ this.queues.remove(queue); }
 }
 
 public void addNotification(int type, JobManagementService.Listener listener, JobSnapshot snapshot)
 {
  // Delivery is asynchronous. With several notifier threads, listener calls may run concurrently
  // and out of order.
  this.notifications.push(new Notification(type, listener, snapshot));
 }
 
 //------------------------------------------------------------------------------------------------------------
 //-------------------------------------------------------------------------------------------------  Resources
 //------------------------------------------------------------------------------------------------------------

 public Template getPropertyFilenameTemplate() { return this.propertyFilenameTemplate; }
 public Template getFlagsFilenameTemplate() { return this.flagsFilenameTemplate; }
 public Template getStateFilenameTemplate() { return this.stateFilenameTemplate; }
 
 //------------------------------------------------------------------------------------------------------------
 //----------------------------------------------------------------------------------------------------  Knobs
 //------------------------------------------------------------------------------------------------------------
 
 public void externalRestart(String reason, Throwable t) throws SignalledException
 {
  this.log.fatal(reason, t);
  // The restart is requested first, then the signalled state is re-checked, as createJob does
  // after its own restart.
  this.context.restartByConfiguration();
  checkSignalled();
 }
 
 /**
  * Each compressor thread loops until it is interrupted: it takes the oldest change, waits out the
  * interval, then compresses the job if that change is still the latest one.
  */
 private final class Compressor implements Runnable
 {
  public void run()
  {
   try
   {
    long time;
    Job job;
    while (true) 
    {
    	// The oldest entry is removed under the lock, and its list is dropped once empty, so each
    	// filed change is taken by exactly one thread.
    	synchronized (compressQueue)
    	{
        while (compressQueue.isEmpty()) compressQueue.wait();
     	  time = ((Long)compressQueue.firstKey()).longValue();
     	  List changed = (List)compressQueue.get(new Long(time));
     	  job = (Job)changed.remove(0);
     	  if (changed.isEmpty()) compressQueue.remove(new Long(time));
    	}
      // The sleep happens outside the lock, so other threads keep filing and taking entries. With
      // time 1000, interval 2000 and now 1500, it sleeps 1500 ms; a negative value means no sleep.
      long sleepFor = time + compressInterval - System.currentTimeMillis();
      log.debug("Sleeping for " + sleepFor); //$NON-NLS-1$
      if (sleepFor > 0) Thread.currentThread().sleep(sleepFor);
      try
      {
    	  synchronized (job) //lock both compress* threads and updates of this job
       {
    		  // A job changed at 1000 and again at 1500, with interval 2000, has two entries. The
    		  // entry for 1000 wakes at 3000, finds lastModified 1500 and is skipped. The entry
    		  // for 1500 wakes at 3500 and compresses once.
    		  if (time != job.getLastModified()) continue;
       	  log.debug("Compressing " + job.getId()); //$NON-NLS-1$
  	    // Compress failures are logged and the thread moves on to the next entry.
  	    job.compress();
       }
      }
      catch (IOException e){ log.fatal(message("compress.job.IOException", job.getId(), e.getMessage()), e); } //$NON-NLS-1$
      catch (ConfigurationException e){ log.fatal(message("compress.job.ConfigurationException",job.getId(), e.getMessage()), e); } //$NON-NLS-1$
    }
   }
   catch (InterruptedException e) { return; }
  }
 }
 
 private final class Notifier implements Runnable
 {
  public void run()
  {
   try
   {
	  while (true)
	  {
      Notification notification = (Notification)notifications.pop();
      try
      {
	     // A RemoteException from a listener is logged and the loop goes on.
	     switch (notification.type)
	     {
	      case JOB_ADDED: notification.listener.jobAdded(notification.snapshot); break; 
	      case JOB_CHANGED: notification.listener.jobChanged(notification.snapshot); break; 
	      case JOB_REMOVED: notification.listener.jobRemoved(notification.snapshot); break; 
	     // An unknown type is not caught here and ends that notifier thread.
	     default: throw new NestingRuntimeException("Unknown notification type " + notification.type); //$NON-NLS-1$ //$NON-NLS-2$
	     }
      }
      catch (RemoteException e) { log.warning(message("listener.thrown.exception", e)); } //$NON-NLS-1$
	  }
   }
   catch (InterruptedException e) { return; }
  }
 }

 //
  
 private static final class Notification
 {
  private final JobManagementService.Listener listener;
  private final JobSnapshot snapshot;
  private final int type;
  
  private Notification(int type, JobManagementService.Listener listener, JobSnapshot snapshot) 
  { 
   this.listener = listener;
   this.snapshot = snapshot; 
   this.type = type;
  }
 }
}
