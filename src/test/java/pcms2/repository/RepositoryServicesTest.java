/*
 * Exercises the repository's job control, processing, query and management services end to end
 * through one Launcher host. Each test gets a Repository whose files live in a temporary folder
 * and a Client component whose anchors bind the test's connections; tearDown stops them in reverse
 * start order. The createJob and change helpers go through JobControlService images and assert
 * that each apply succeeds. The persistence tests restart the repository over the same folder, and
 * some of them poll for old revision files to disappear.
 */
package pcms2.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import pcms2.framework.Anchor;
import pcms2.framework.BaseComponent;
import pcms2.framework.Launcher;
import pcms2.framework.SignalledException;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.repository.IllegalImageException;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobManagementService;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobRequest.FlagRequest;
import pcms2.services.repository.JobSnapshot;

public class RepositoryServicesTest
{
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Bounds the polling loops that wait for revision files to vanish, so a repository that never
   * compresses fails the test instead of hanging.
   */
  @Rule public Timeout timeout = Timeout.seconds(60);

  /** A component that owns the anchors of the connections. */
  public static final class Client extends BaseComponent {}

  /**
   * One host for every component, so services the repository registers are found through its
   * shared registry.
   */
  private final Launcher host = new Launcher();
  /**
   * Kept in start order so tearDown can stop the client before the repository, which stops the
   * client's anchors and so closes the connections first.
   */
  private final List<BaseComponent> started = new ArrayList<>();
  private Repository repository;
  private BaseComponent client;
  private JobControlService control;

  @Before
  public void setUp() throws Exception
  {
    // A long compress-interval so most tests do not depend on compression; the compression tests
    // restart with shorter intervals.
    startRepository(60000);
    client = start(Client.class.getName(), new Properties());
  }

  @After
  public void tearDown()
  {
    // Reverse order matches Launcher.main: later components, which use earlier ones' services,
    // stop first.
    for (int i = started.size() - 1; i >= 0; i--) host.stop(started.get(i));
  }

  private BaseComponent start(String className, Properties attributes) throws Exception
  {
    BaseComponent component = host.start(className, attributes);
    started.add(component);
    return component;
  }

  private void startRepository(long compressInterval) throws Exception
  {
    // The root ends with a separator so the templates can be appended directly. With a job id and
    // revision 1, the flags template gives root/id/flags.1, the path the persistence tests check.
    String root = folder.getRoot().getPath() + File.separator;
    Properties attributes = new Properties();
    attributes.setProperty("job-archive", root + "jobs.archive");
    attributes.setProperty("job-state", root + "${job-id}/state");
    attributes.setProperty("flags", root + "${job-id}/flags.${revision}");
    attributes.setProperty("properties", root + "${job-id}/property.${property-id}.${revision}");
    attributes.setProperty("compress-threads", "1");
    attributes.setProperty("notify-threads", "1");
    attributes.setProperty("compress-interval", Long.toString(compressInterval));
    repository = (Repository)start(Repository.class.getName(), attributes);
    // Fetched on each start, so after a restart the helpers use the new repository's service
    // rather than the stopped one's.
    control = (JobControlService)repository.lookupService(null, JobControlService.class);
  }

  private void stopRepository()
  {
    host.stop(repository);
    // Removed so tearDown does not stop the repository a second time.
    started.remove(repository);
  }

  private void restartRepository(long compressInterval) throws Exception
  {
    stopRepository();
    startRepository(compressInterval);
  }

  private Object service(Class type) throws RemoteException
  {
    return repository.lookupService(null, type);
  }

  private Anchor anchor()
  {
    // Anchors belong to the client, so every connection opened with one closes when the client
    // stops at tearDown.
    return client.createAnchor();
  }

  /**
   * The image is made with the flag names because an image can set only the flags it was made
   * with; with no flags the loop does nothing, and the apply must still succeed.
   */
  private String createJob(String prefix, int priority, String... flags) throws RemoteException
  {
    String id = control.createJob(prefix, priority);
    JobImage image = control.getImage(id, flags, null);
    for (String flag : flags) image.setFlag(flag, true);
    assertTrue(control.applyImage(image));
    return id;
  }

  private void change(String id, String flag, boolean value, String property, Object propertyValue) throws RemoteException
  {
    // The assertion means callers expect no concurrent change between making and applying the
    // image.
    JobImage image = control.getImage(id, new String[] { flag }, new String[] { property });
    image.setFlag(flag, value);
    image.setProperty(property, propertyValue);
    assertTrue(control.applyImage(image));
  }

  private static JobRequest request(String flag, int mask)
  {
    // Mask 1 requires the flag set, 2 requires it clear, 3 accepts either value.
    return new JobRequest(new FlagRequest[] { new FlagRequest(flag, mask) }, null);
  }

  // ---------------------------------------------------------------------------------------- job control

  @Test
  public void controlAppliesImageAndReadsItBack() throws Exception
  {
    String id = control.createJob("job", 0);
    change(id, "ready", true, "result", "42");
    // "other" was never set, yet it is in the image and reads false instead of throwing.
    JobImage image = control.getImage(id, new String[] { "ready", "other" }, new String[] { "result" });
    assertTrue(image.getFlag("ready"));
    assertFalse(image.getFlag("other"));
    assertEquals("42", image.getProperty("result"));
  }

  @Test
  public void controlRefusesStaleRepeatedAndUnknown() throws Exception
  {
    String id = control.createJob("job", 0);
    // Both images are made from the same job state; once fresh is applied, stale is out of date,
    // so it is refused and the flag keeps fresh's value.
    JobImage stale = control.getImage(id, new String[] { "ready" }, null);
    JobImage fresh = control.getImage(id, new String[] { "ready" }, null);
    fresh.setFlag("ready", true);
    assertTrue(control.applyImage(fresh));
    stale.setFlag("ready", false);
    assertFalse(control.applyImage(stale));
    assertTrue(control.getImage(id, new String[] { "ready" }, null).getFlag("ready"));

    // An image that was already applied cannot be applied again.
    assertThrows(IllegalImageException.class, () -> control.applyImage(fresh));
    assertThrows(JobControlService.NoSuchJobException.class, () -> control.getImage("none", null, null));
    // The flag was not named when the image was made.
    assertThrows(JobSnapshot.NoSuchFlagException.class, () -> fresh.getFlag("unknown"));
  }

  // ------------------------------------------------------------------------------------- job processing

  @Test
  public void processingHandsOutHigherPriorityFirstThenEarlierJobs() throws Exception
  {
    // Trace: urgent has priority 1 and comes first; early and late both have priority 0, and early
    // wins although its prefix sorts later, so order is by creation, not by id. The priority 2 job
    // lacks "ready" and is never offered.
    String early = createJob("b", 0, "ready");
    // The pause gives the two priority 0 jobs different creation times.
    Thread.sleep(5);
    String late = createJob("a", 0, "ready");
    String urgent = createJob("c", 1, "ready");
    createJob("d", 2);
    JobProcessingService processing = (JobProcessingService)service(JobProcessingService.class);
    JobProcessingService.Connection connection = processing.connect("work", request("ready", 1), anchor());
    assertEquals(urgent, connection.get().getId());
    assertEquals(early, connection.get().getId());
    assertEquals(late, connection.get().getId());
  }

  @Test
  public void processingHoldsJobFromTheWorkTypeUntilDoneOrClosed() throws Exception
  {
    String first = createJob("a", 1, "ready");
    String second = createJob("b", 0, "ready");
    JobProcessingService processing = (JobProcessingService)service(JobProcessingService.class);
    JobProcessingService.Connection one = processing.connect("work", request("ready", 1), anchor());
    JobImage held = one.get();
    assertEquals(first, held.getId());
    // A second worker of the same type skips the held first job and gets the second.
    JobProcessingService.Connection two = processing.connect("work", request("ready", 1), anchor());
    assertEquals(second, two.get().getId());
    // Giving first back makes it available to two, which still holds second.
    one.done(held);
    assertEquals(first, two.get().getId());

    // Closing two gives back both jobs it holds, so three gets first again by its higher priority.
    two.close();
    BaseComponent owner = start(Client.class.getName(), new Properties());
    JobProcessingService.Connection three = processing.connect("work", request("ready", 1), owner.createAnchor());
    assertEquals(first, three.get().getId());

    // Stopping the owner stops its anchor, which closes three; get then throws, and first is free
    // for four.
    host.stop(owner);
    assertThrows(SignalledException.class, three::get);
    JobProcessingService.Connection four = processing.connect("work", request("ready", 1), anchor());
    assertEquals(first, four.get().getId());
    // This image came from control, not from four, so four cannot take it back.
    JobImage notHandedOut = control.getImage(second, null, null);
    assertThrows(IllegalImageException.class, () -> four.done(notHandedOut));
  }

  // ------------------------------------------------------------------------------------------ job query

  @Test
  public void querySelectsJobsByFlags() throws Exception
  {
    String set = createJob("a", 0, "f");
    createJob("b", 0, "f", "g");
    createJob("c", 0);
    JobQueryService query = (JobQueryService)service(JobQueryService.class);
    // Only job a has f set and g clear; b has g set and c lacks f.
    JobRequest request = new JobRequest(new FlagRequest[] { new FlagRequest("f", 1), new FlagRequest("g", 2) }, null);
    JobSnapshot[] selected = query.connect(request, anchor()).select();
    assertEquals(1, selected.length);
    assertEquals(set, selected[0].getId());
    // Null flags match every job, so all three are selected.
    assertEquals(3, query.connect(new JobRequest(null, null), anchor()).select().length);
  }

  @Test
  public void closedQueryRefusesSelect() throws Exception
  {
    JobQueryService query = (JobQueryService)service(JobQueryService.class);
    JobQueryService.Connection connection = query.connect(new JobRequest(null, null), anchor());
    connection.close();
    assertThrows(SignalledException.class, connection::select);
    // A second close is accepted without an exception.
    connection.close();
  }

  // ------------------------------------------------------------------------------------- job management

  @Test
  public void listenerHearsJobsAddedChangedAndRemoved() throws Exception
  {
    // Events may arrive on another thread, so they are queued and read with timeouts.
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    JobManagementService.Listener listener = new JobManagementService.Listener()
    {
      public void jobAdded(JobSnapshot snapshot) { events.add("added " + snapshot.getId()); }
      public void jobChanged(JobSnapshot snapshot) { events.add("changed " + snapshot.getId()); }
      public void jobRemoved(JobSnapshot snapshot) { events.add("removed " + snapshot.getId()); }
    };
    String old = createJob("a", 0, "f");
    JobManagementService management = (JobManagementService)service(JobManagementService.class);
    management.addJobListener(listener, new JobRequest(new FlagRequest[] { new FlagRequest("f", 1) }, new String[] { "p" }));
    // A job that already matches is reported as added when the listener registers.
    assertEquals("added " + old, events.poll(5, TimeUnit.SECONDS));
    String fresh = createJob("b", 0, "f");
    assertEquals("added " + fresh, events.poll(5, TimeUnit.SECONDS));
    // f stays set and the requested property p changes, so the job is reported as changed.
    change(old, "f", true, "p", "x");
    assertEquals("changed " + old, events.poll(5, TimeUnit.SECONDS));
    // Clearing f makes the job stop matching, so it is reported as removed.
    change(fresh, "f", false, "p", "x");
    assertEquals("removed " + fresh, events.poll(5, TimeUnit.SECONDS));

    management.removeJobListener(listener);
    change(old, "f", true, "p", "y");
    createJob("c", 0, "f");
    // No event within 300 ms shows the listener no longer hears changes or new jobs.
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
  }

  // ---------------------------------------------------------------------------------------- persistence

  private void assertSurvivesRestart(long compressInterval, boolean waitForCompression) throws Exception
  {
    String id = control.createJob("job", 0);
    // A second job that is never changed checks that restart keeps its flags clear.
    String untouched = control.createJob("job", 0);
    // A list is stored as a property value; the later change replaces it with a string.
    change(id, "ready", true, "result", Arrays.asList("a", "b"));
    change(id, "done", true, "result", "final");
    // Revision 1's flags file; whether or not the test waits for compression, it must be gone
    // after the restart.
    File firstRevision = new File(folder.getRoot(), id + File.separator + "flags.1");
    while (waitForCompression && firstRevision.exists()) Thread.sleep(10);
    restartRepository(compressInterval);
    JobImage image = control.getImage(id, new String[] { "ready", "done", "other" }, new String[] { "result" });
    assertTrue(image.getFlag("ready"));
    assertTrue(image.getFlag("done"));
    assertFalse(image.getFlag("other"));
    assertEquals("final", image.getProperty("result"));
    assertFalse(firstRevision.exists());
    assertFalse(control.getImage(untouched, new String[] { "ready" }, null).getFlag("ready"));
    String next = control.createJob("job", 0);
    // The sequence continues after restart instead of reusing the ids of existing jobs.
    assertFalse(next.equals(id) || next.equals(untouched));
  }

  @Test
  public void jobsSurviveRestart() throws Exception
  {
    assertSurvivesRestart(60000, false);
  }

  @Test
  public void jobsSurviveRestartAfterCompression() throws Exception
  {
    // A 1 ms interval lets compression run almost at once.
    restartRepository(1);
    assertSurvivesRestart(1, true);
    String id = control.createJob("nulled", 0);
    change(id, "ready", true, "result", "x");
    // A null property value must survive compression.
    change(id, "done", true, "result", null);
    while (new File(folder.getRoot(), id + File.separator + "flags.1").exists()) Thread.sleep(10);
    change(id, "other", true, "size", 1);
    File latest = new File(folder.getRoot(), id + File.separator + "flags.4");
    // Waits up to 300 times 10 ms, about 3 seconds, for the latest flags revision to be removed.
    for (int i = 0; i < 300 && latest.exists(); i++) Thread.sleep(10);
    assertFalse(latest.exists());
  }

  @Test
  public void jobsChangedInTheSameMillisecondAreAllCompressed() throws Exception
  {
    // Thirty jobs each created and changed at once, so many share a millisecond; the loop below
    // waits up to 500 times 10 ms for all first revisions to be removed.
    restartRepository(200);
    List<File> firstRevisions = new ArrayList<>();
    for (int i = 0; i < 30; i++)
    {
      String id = createJob("job", 0, "ready");
      change(id, "done", true, "result", "x");
      firstRevisions.add(new File(folder.getRoot(), id + File.separator + "flags.1"));
    }
    for (int i = 0; i < 500 && firstRevisions.stream().anyMatch(File::exists); i++) Thread.sleep(10);
    assertFalse(firstRevisions.stream().anyMatch(File::exists));
  }

  @Test
  public void jobsCreatedAtOnceSurviveRestart() throws Exception
  {
    // Four threads each create 250 jobs, 1000 in all; after restart the query must see exactly
    // 1000.
    List<Thread> threads = new ArrayList<>();
    for (int i = 0; i < 4; i++)
    {
      threads.add(new Thread(() -> {
        try { for (int j = 0; j < 250; j++) control.createJob("job", 0); }
        catch (RemoteException e) { throw new RuntimeException(e); }
      }));
      threads.get(i).start();
    }
    for (Thread thread : threads) thread.join();
    restartRepository(60000);
    JobQueryService query = (JobQueryService)service(JobQueryService.class);
    assertEquals(1000, query.connect(new JobRequest(null, null), anchor()).select().length);
  }

  @Test
  public void damagedJobIsSkippedAndItsIdIsNotGivenAgain() throws Exception
  {
    String damaged = control.createJob("job", 0);
    String kept = control.createJob("job", 0);
    // Overwrites one job's state file with content the repository cannot read.
    try (FileWriter state = new FileWriter(new File(folder.getRoot(), damaged + File.separator + "state")))
    {
      state.write("bogus\n");
    }
    restartRepository(60000);
    // The damaged job is not loaded, yet the next id still differs from the kept job's, and a
    // second restart still loads the kept job.
    assertThrows(JobControlService.NoSuchJobException.class, () -> control.getImage(damaged, null, null));
    String next = control.createJob("job", 0);
    assertFalse(next.equals(kept));
    restartRepository(60000);
    control.getImage(kept, null, null);
  }

  @Test
  public void malformedArchiveStopsTheStart() throws Exception
  {
    stopRepository();
    try (FileWriter archive = new FileWriter(new File(folder.getRoot(), "jobs.archive")))
    {
      archive.write("job.00000 high 1\n");
    }
    // A malformed archive line makes the repository's start throw a ConfigurationException instead
    // of starting with partial data.
    assertThrows(ConfigurationException.class, () -> startRepository(60000));
  }

  // ------------------------------------------------------------------------------------- test component

  @Test
  public void repositoryTestComponentPasses() throws Exception
  {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream standardError = System.err;
    // Log writes to standard error, so it is captured in an auto-flushing stream.
    System.setErr(new PrintStream(log, true));
    try
    {
      start("pcms2.repository.test.RepositoryTest", new Properties());
    }
    finally
    {
      // Restored in finally so a failed start does not leave standard error redirected.
      System.setErr(standardError);
    }
    // The captured log is the failure message, showing which ERROR line appeared.
    assertFalse(log.toString(), log.toString().contains("ERROR"));
  }
}
