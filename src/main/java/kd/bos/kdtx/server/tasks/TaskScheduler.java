/*
 * Builds one scheduled pool for the coordinator's two background jobs.
 */
package kd.bos.kdtx.server.tasks;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.kdtx.server.config.TransCoordinatorConfig;

/**
 * 平台启动时调用: 按 getTaskDelay() 秒间隔重试提交, 每天 getTriggerHour() 点清理历史数据
 */
public class TaskScheduler {

    public static void start() {
        ScheduledExecutorService pool = Executors.newScheduledThreadPool(TransCoordinatorConfig.getTaskThreadCoreNum());
        long delay = TransCoordinatorConfig.getTaskDelay();
        // Fixed delay: the next run starts delay seconds after the previous one ends, so runs of
        // this task never overlap.
        pool.scheduleWithFixedDelay(new CommitRetryTask(), delay, delay, TimeUnit.SECONDS);
        LocalDateTime now = LocalDateTime.now();
        // Next occurrence of the trigger hour: at 10:30 with hour 2, today's 02:00 has passed, so
        // tomorrow's 02:00 is used; at exactly 02:00 it also moves to tomorrow.
        LocalDateTime trigger = now.toLocalDate().atTime(TransCoordinatorConfig.getTriggerHour(), 0);
        if (!trigger.isAfter(now)) {
            trigger = trigger.plusDays(1);
        }
        pool.scheduleAtFixedRate(new HistoryCleanTask(), Duration.between(now, trigger).getSeconds(), TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }
}
