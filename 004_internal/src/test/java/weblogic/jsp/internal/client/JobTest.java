/*
 * Checks how a Job counts its JobWaiters. Each distinct waiter is counted up once when added,
 * while null and repeated waiters are ignored, and addWaiters counts the other job's waiters up
 * again on this job. performJob counts every waiter down whether run returns, calls fail() or
 * throws. TestJob lets each test choose the failure and records what logException receives.
 */
package weblogic.jsp.internal.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JobTest {

  static class TestJob extends Job {
    final RuntimeException _error;
    final boolean _fail;
    final List<Throwable> _logged = new ArrayList<Throwable>();

    TestJob(RuntimeException error, boolean fail) {
      _error = error;
      _fail = fail;
    }

    protected void run() {
      if (_fail)
        fail();
      if (_error != null)
        throw _error;
    }

    protected void logException(Throwable t) {
      _logged.add(t);
    }

    protected String getName() {
      return "test";
    }
  }

  @Test
  void waitersAreCountedUpWhenAddedAndDownWhenTheJobEnds() throws Exception {
    JobWaiter a = new JobWaiter();
    JobWaiter b = new JobWaiter();
    TestJob first = new TestJob(null, false);
    first.addWaiter(a);
    first.addWaiter(a);
    // The repeat and the null are ignored, so a stays at 1.
    first.addWaiter(null);
    assertEquals(1, a.getPending());
    first.addWaiter(b);
    first.addWaiter(a);
    assertEquals(1, a.getPending());
    assertEquals(1, b.getPending());

    TestJob second = new TestJob(null, false);
    // Takes over first's waiters, counting each of a and b up once more, to 2.
    second.addWaiters(first);
    assertEquals(2, a.getPending());
    assertEquals(2, b.getPending());

    first.performJob();
    second.performJob();
    assertEquals(0, a.getPending());
    // Both jobs ended without failure, so waitForJobs returns true within its limit.
    assertTrue(a.waitForJobs(10));
  }

  @Test
  void waitersAreCountedDownAlsoWhenTheJobFails() throws Exception {
    JobWaiter w = new JobWaiter();
    IllegalStateException boom = new IllegalStateException("boom");
    TestJob job = new TestJob(boom, true);
    job.addWaiter(w);
    // run calls fail() and then throws; the exception reaches logException, and the waiter is
    // still counted down.
    job.performJob();
    assertEquals(0, w.getPending());
    assertEquals(List.of(boom), job._logged);
    // A failed job makes waitForJobs return false even though nothing is pending.
    assertFalse(w.waitForJobs(10));

    JobWaiter pending = new JobWaiter();
    // A job that is never performed leaves its waiter pending, so the wait ends with false once
    // the limit passes.
    new TestJob(null, false).addWaiter(pending);
    assertFalse(pending.waitForJobs(10));
  }
}
