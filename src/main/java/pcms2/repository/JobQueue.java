package pcms2.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import pcms2.framework.NestingRuntimeException;
import pcms2.services.repository.JobManagementService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;

/**
 * Keeps the images of jobs that match one JobRequest, ordered by Job, and hands them to workers.
 * All reads and writes of the map are made while holding the map's own monitor.
 */
public final class JobQueue 
{
 //
 
 private final JobRequest request;
 private final FlagRequest[] flags;
 private final Image.Template template;
 private final SortedMap queue;
 private final Repository repository;
 
 private JobManagementService.Listener listener;
 
 //
 
 public JobQueue(Repository repository, JobRequest request)
 {
  this.request = request;
  this.repository = repository;

  String[] flagsNames = new String[request.flags == null ? 0 : request.flags.length];
  for (int i = 0; i < flagsNames.length; ++i) flagsNames[i] = request.flags[i].name;
  this.template = new Image.Template(repository, flagsNames, request.properties);
  // Each requested flag turns into a FlagRequest holding its repository index and the value it
  // must have. Mask 3 adds no entry because any value is accepted.
  if (request.flags != null)
  {
   List flags = new ArrayList();
   for (int i = 0; i < request.flags.length; ++i)
   {
    JobRequest.FlagRequest flag = request.flags[i];
    // A flag name not seen before gets a fresh index here, so a queue can ask for a flag that no
    // job has set yet.
    int index = repository.getFlagIndex(flag.name);
    // mask 1: flag must be set, 2: flag must be clear, 3: any value
    switch (flag.mask)
    {
     case 1: flags.add(new FlagRequest(index, true)); break;
     case 2: flags.add(new FlagRequest(index, false)); break;
     case 3: break;
    // Any mask other than 1, 2 or 3 rejects the whole request while the queue is being built.
    default: throw new NestingRuntimeException("Requested flag value mask is " + flag.mask);
    }
   }
   this.flags = (FlagRequest[])flags.toArray(new FlagRequest[flags.size()]);
  }
  else this.flags = new FlagRequest[0];
  this.queue = new TreeMap();
 }
 
 /**
  * Reevaluates image validity in this queue after the job has changed.
  * @param job job source to create new image from
  */
 public void jobModified(Job job)
 {
  // Called while the caller holds the job's monitor, so the lock order is job first and then
  // queue.
  synchronized (this.queue)
  {
   Image image = (Image)this.queue.get(job); 
   // An image that is still up to date causes no notification and no reinsertion.
   if (image == null || !image.isUptodate(job)) // prevent unnecessary updating image in queue
   {
    Image newImage = this.match(job); 
    if (listener != null)
    {
     // No old image and no new image means the job never matched, so nothing is sent.
     if (newImage != null) 
      if (image != null) repository.addNotification(Repository.JOB_CHANGED, listener, newImage);
      else repository.addNotification(Repository.JOB_ADDED, listener, newImage); 
     else 
      if (image != null) repository.addNotification(Repository.JOB_REMOVED, listener, image); 
    }
    if (newImage != null) 
    {
     this.queue.put(job, newImage);
     // Only inserts wake waiters; a removal leaves getNextJobImage blocked on an empty map.
     this.queue.notifyAll();
    }
    else this.queue.remove(job);
   }
  }
 }
 
 /**
  * Retrieves image for next waiting job from the queue.
  * Waits for next job if queue is empty.
  * Possible starvation.
  * @param workType name of current work type to allow this job
  * @return next job image from the queue
  * @throws InterruptedException if current thread was interrupted while waiting for next job
  */
 public Image getNextJobImage(String workType) throws InterruptedException
 {
  synchronized (this.queue) 
  {
   while (true)
   {
   	while (this.queue.isEmpty()) this.queue.wait(); //may throw InterruptedException
    // Always takes the smallest key under Job ordering. If startWork refuses, the image is still
    // dropped and the loop moves to the next job.
    Job job = (Job)this.queue.firstKey();
    Image image = (Image)this.queue.remove(job);
    if (workType == null || job.startWork(workType)) return image;
   }
  }
 }
 
 /**
  * Returns all jobs that match this queue.
  * @return all jobs
  */
 public JobSnapshot[] getAllSnapshots()
 {
  JobSnapshot[] snapshots;
  synchronized (this.queue)
  {
   // Images are stored as the map values and are returned here as JobSnapshot instances.
   snapshots = (JobSnapshot[])this.queue.values().toArray(new JobSnapshot[this.queue.values().size()]); 
  }  
  return snapshots;
 }
 
 /**
  * Returns null as soon as one flag differs, so request.accept only runs for jobs whose flags
  * match.
  */
 private Image match(Job job)
 {
  for (int i = 0; i < flags.length; ++i)
  {
   FlagRequest flag = flags[i];
   if (job.getFlag(flag.index) != flag.request) return null;
  }
  Image image = new Image(this.template, job);
  return this.request.accept(image)? image : null;
 }
 
 public void setListener(JobManagementService.Listener listener)
 {
  // Existing entries are replayed as JOB_ADDED under the same lock that jobModified uses. This
  // stops a concurrent change from arriving before its ADDED notice.
  synchronized (this.queue)
  {
   this.listener = listener;
   if (listener != null)
   {
    Iterator i = this.queue.values().iterator();
    while (i.hasNext())
    {
     repository.addNotification(Repository.JOB_ADDED, listener, (Image)i.next());
    }
   }
  }
 }

 
 //
 
 private static final class FlagRequest
 {
  public final int index;
  public final boolean request;
  
  private FlagRequest(int index, boolean request) { this.index = index;this.request = request; }
 }
}
