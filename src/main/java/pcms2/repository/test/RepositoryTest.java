/*
 * When activated, the component looks up the job control, processing and query services and runs
 * four checks against them in a fixed order. The first check repeatedly writes random flag and
 * property values through job images and reads them back. The next two create flagged jobs and
 * expect them back from a processing connection in priority order, and from a query connection as
 * a set. The last check has one thread create jobs while another takes them from a blocking
 * connection, then compares the two orders. Each check after the first uses a flag name built from
 * a random number.
 */
package pcms2.repository.test;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;

public final class RepositoryTest extends pcms2.framework.BaseComponent {
  private JobControlService jobControl;
  private JobQueryService jobQuery;
  JobProcessingService jobProcessing;

  /**
   * All three services must be looked up before the checks run, because every check reads these
   * fields. An exception from any check stops the checks after it.
   */
  protected void activate() throws java.io.IOException {
    jobControl = (JobControlService)
        lookupService(null, JobControlService.class);
    jobProcessing = (JobProcessingService)
        lookupService(null, JobProcessingService.class);
    jobQuery = (JobQueryService)
        lookupService(null, JobQueryService.class);
    
    testJobControlService();
    testJobProcessingService();
    testJobQueryService();
    testSynchroniztion();
  }

  private void testJobControlService() throws RemoteException {
    log.global(message("testsing.JobControlService"));
    final int FLAGS             = 10;
    final int PROPERTIES        = 10;
    final int LOOPS             = 100;
    
    String[] flagNames          = new String[FLAGS];
    boolean[] flagValues        = new boolean[FLAGS];
    for (int i = 0; i < flagNames.length; i++)
      flagNames[i] = "test-flag-" + i;
    
    String[] propertyNames      = new String[PROPERTIES];
    Object[] propertyValues     = new Object[PROPERTIES];
    for (int i = 0; i < propertyNames.length; i++)
      propertyNames[i] = "test-property-" + i;
      
    long time = System.currentTimeMillis();
    String job = jobControl.createJob("test-job", 0);
    // Each pass reads the job's image, checks it against the values applied in the previous pass,
    // then changes about half the entries and applies them. On the first pass every flag is
    // expected false and every property null, matching the fresh arrays.
    for (int k = 0; k < LOOPS; k++) {
      JobImage image = jobControl.getImage(job, flagNames, propertyNames);
    
      // Check previously applied values
      for (int i = 0; i < flagNames.length; i++)
        if (image.getFlag(flagNames[i]) != flagValues[i])
          throw new RemoteException(message("wrong.flag.value",
              new Integer(k), flagNames[i],
              new Boolean(image.getFlag(flagNames[i]))));
      for (int i = 0; i < propertyNames.length; i++)
        if (image.getProperty(propertyNames[i]) != propertyValues[i])
          throw new RemoteException(
              message("wrong.property.value", new Integer(k), propertyNames[i]));
      
      // Our changes
      for (int i = 0; i < flagNames.length; i++)
        if (Math.random() < 0.5) {
          flagValues[i] = Math.random() < 0.5; 
          image.setFlag(flagNames[i], flagValues[i]);
        }
      for (int i = 0; i < propertyNames.length; i++)
        if (Math.random() < 0.5) {
          // The new value is stored in propertyValues as well, so the next pass can compare
          // against the very object that was written.
          propertyValues[i] = new Double(Math.random());
          image.setProperty(propertyNames[i], propertyValues[i]);
        }
        
      // Changes made on the image have effect only once the image is applied here. Otherwise the
      // next pass would read the old values.
      jobControl.applyImage(image);
    }
    time = System.currentTimeMillis() - time;
    // Logs passes per second. For example, 100 passes in 500 ms gives 1000 * 100 / 500.0 = 200.
    log.global(message("tested.JobControlService",
        new Double(1000 * LOOPS  / (double) time)));
  }


  private void testSynchroniztion() {
    final int JOBS        = 100;
    final String flag     = "test-flag-" + Double.toString(Math.random());
    final List jobs1      = new ArrayList();
    final List jobs2      = new ArrayList();
    
    // 1. Create a bunch of jobs.
    Thread thread1 = new Thread() {
      public void run() {
        log.info("thread1 started");
        try {
          // The producer holds jobs1's lock for all 100 creations. The check at the end locks it
          // again after join, so it sees the finished list.
          synchronized (jobs1) {
            for (int i = 0; i < JOBS; i++)
              jobs1.add(createTestJob("test-job-" + i, -i, flag));
          }
        } catch (RemoteException e) {}
        log.info("thread1 finished");
      }
    };
    thread1.start();
    
    try {
      // Gives the producer a 100 ms head start before the consumer connects.
      Thread.currentThread().sleep(100);
    } catch (Exception e) {}

    // 2. Try to get them
    Thread thread2 = new Thread() {
      public void run() {
        log.info("thread2 started");
        JobRequest request = new JobRequest(new JobRequest.FlagRequest[] { 
            new JobRequest.FlagRequest(flag, 1) }, new String[] { });
        try {
          JobProcessingService.Connection connection =
              jobProcessing.connect("test", request, createAnchor());
          synchronized (jobs2) {
            for (int i = 0; i < JOBS; i++) {
              // Blocks until a matching job is available.
              JobImage image = connection.get();
              // IDs are recorded in the order the connection hands images out. The check below
              // compares them by position with jobs1.
              jobs2.add(image.getId());
            }
          }
          connection.close();
        } catch (RemoteException e) {
        } catch (InterruptedException e) {}
        log.info("thread2 finished");
      }
    };
    thread2.start();
    
    try {
      thread1.join();
      thread2.join();
    } catch (InterruptedException e) {}

    // 3. Check correctness    
    synchronized (jobs1) {
      synchronized (jobs2) {
        for (int i = 0; i < JOBS; i++)
          if (!jobs1.get(i).equals(jobs2.get(i)))
            log.error("Mismatch: " + jobs1.get(i) + " != " + jobs2.get(i));
      }
    }
  }

  private void testJobQueryService() throws RemoteException {
    String flag     = "test-flag-" + Double.toString(Math.random());
    
    // 1. Create some jobs ...
    String job1 = createTestJob("test-job-1", 0, flag);
    String job2 = createTestJob("test-job-2", 0, flag);
    String job3 = createTestJob("test-job-3", 1, flag);
    
    // And query them
    JobRequest.FlagRequest flagRequest1 = 
        new JobRequest.FlagRequest(flag, 1);
    JobRequest.FlagRequest flagRequest2 = 
        new JobRequest.FlagRequest(flag + "z", 2);
    // The second flag name has "z" appended, and no job made here sets that flag. The query is
    // still expected to return exactly the three jobs just created.
    JobRequest request = new JobRequest(new JobRequest.FlagRequest[] {
        flagRequest1, flagRequest2 }, null);
    JobQueryService.Connection connection =
        jobQuery.connect(request, createAnchor());
    
    JobSnapshot[] snapshots = connection.select();
    if (snapshots.length != 3) 
    	throw new RuntimeException(message("too.few.snapshos"));
      
   for (int i = 0; i < snapshots.length; i++) {
      JobSnapshot snapshot = snapshots[i];
      String id = snapshot.getId();
      // Every returned snapshot must be one of the three new jobs. Any other ID fails the check.
      if (!job1.equals(id) && !job2.equals(id) && !job3.equals(id))
      	throw new RuntimeException(message("unknown.job"));
    }
    connection.close();
  }

  private void testJobProcessingService() throws RemoteException {
    try {
      String flag     = "test-flag-" + Double.toString(Math.random());
      
      // Create some jobs ...
      String job1 = createTestJob("test-job-1", 0, flag);
      // The 10 ms pauses separate the creation times. The expected order below is job3 first
      // because its priority is 1, then job1 and job2 in creation order because they share
      // priority 0.
      Thread.sleep(10);
      String job2 = createTestJob("test-job-2", 0, flag);
      Thread.sleep(10);
      String job3 = createTestJob("test-job-3", 1, flag);
      
      // ... and get them back!
      JobRequest.FlagRequest flagRequest1 = 
          new JobRequest.FlagRequest(flag, 1);
      JobRequest.FlagRequest flagRequest2 = 
          new JobRequest.FlagRequest(flag + "z", 2);
      JobRequest request = new JobRequest(new JobRequest.FlagRequest[] {
          flagRequest1, flagRequest2 }, null);
      JobProcessingService.Connection connection =
          jobProcessing.connect(getClass().getName(), request, createAnchor());

      JobImage image1 = connection.get();
      JobImage image2 = connection.get();
      JobImage image3 = connection.get();
      if (!image1.getId().equals(job3)) throw new RuntimeException("Wrong image 1");
      if (!image2.getId().equals(job1)) throw new RuntimeException("Wrong image 2");
      if (!image3.getId().equals(job2)) throw new RuntimeException("Wrong image 3");
      connection.close();
    } catch (InterruptedException e) {
      // The interruption is rethrown as RemoteException so that it fits this method's throws
      // clause.
      throw new RemoteException("interrupted.exception");
    }
  }

  /**
   * Creates the job, then fetches an image that carries only the given flag and no properties. It
   * sets the flag true and applies the image, so the job matches requests on that flag. Returns
   * the ID that createJob gave.
   */
  final String createTestJob(String id, int priority, String flag)
      throws RemoteException {
    String job = jobControl.createJob(id, priority);
    JobImage image = jobControl.getImage(job, new String[] { flag }, null);
    image.setFlag(flag, true);
    jobControl.applyImage(image);
    return job;
  }
}
