package com.bytedance.sdk.openadsdk.zih;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放过程计时器，记录时间播放过程中耗时，排除掉暂停后的耗时。
 */
public final class vt {

  public static int ouw = -1;
  public static int vt = 0;
  public static int lh = 1;
  public static int yu = 2;
  public static int fkw = 3;

  int le = ouw;

  private long startTime = 0l;
  private long endTime = 0;
  private final List<lh> pausedIntervals = new ArrayList<>();
  private long pauseTime = 0l;

  // 开始
  public final void ouw(final long time) {
    this.le = vt;
    this.startTime = time;
  }

  // 结束
  public final void vt(final long time) {
    // Ending only takes effect after a start and only once, so a repeated end keeps the first
    // endTime.
    if (this.le != ouw && this.le != fkw) {
      this.le = fkw;
      this.endTime = time;
    }
  }

  // 暂停
  public final void lh(final long time) {
    // Pausing is ignored before a start, while already paused, and after the end.
    if (this.le != ouw && this.le != yu) {
      if (this.le == fkw) {
        return;
      }
      this.le = yu;
      this.pauseTime = time;
    }
  }

  // 恢复，记录暂停区间
  public final void yu(final long time) {
    if (this.le != ouw && this.le == yu) {
      this.le = lh;
      // Each resume stores one paused span from pauseTime to now; pauseTime goes back to 0, which
      // ouw(long, long) reads as not paused.
      this.pausedIntervals.add(new lh(this.pauseTime, time));
      this.pauseTime = 0l;
    }
  }

  // 计算剩余耗时，扣除暂停区间
  public final long ouw(final long currentTime, long duration) {
    // Past the recorded end time, nothing is left.
    if (this.endTime != 0l && currentTime > this.endTime) {
      return 0l;
    }

    int ms = 0;
    for (final lh interval : pausedIntervals) {
      if (interval.vt > currentTime) {
        ms += currentTime < interval.ouw ? (interval.vt - interval.ouw) : (interval.vt - currentTime);
      }
    }
    if (startTime < currentTime) {
      if (this.pauseTime != 0l) {
        if (this.pauseTime <= currentTime) {
          return 0l;
        }
        return this.pauseTime - currentTime - ms;
      } else if (this.endTime != 0l) {
        return this.endTime - currentTime - ms;
      }
      return duration - currentTime - ms;
    } else if (this.pauseTime != 0l) {
      if (this.pauseTime > this.startTime) {
        return this.pauseTime - this.startTime - ms;
      }
      return 0l;
    } else if (this.endTime != 0l) {
      return this.endTime - this.startTime - ms;
    }
    return duration - this.startTime - ms;
  }
}
