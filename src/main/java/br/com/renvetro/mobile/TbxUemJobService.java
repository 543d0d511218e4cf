package br.com.renvetro.mobile;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Watchdog JobScheduler que roda a cada 15min e reforça o UEM.
 *
 * Ciclo:
 * 1. scheduleWatchdog(ctx) agenda o job periódico, se ainda não existir
 * 2. Android dispara onStartJob() a cada 15 min
 * 3. onStartJob faz: UEM checkin + garantir ForegroundService rodando
 * 4. onStopJob: se cancelado, retorna true (reagendar automaticamente)
 */
public class TbxUemJobService extends JobService {

    public static final int JOB_ID = 2600; // Unique ID

    /**
     * Agenda o watchdog, se ainda não estiver agendado.
     */
    public static void scheduleWatchdog(Context ctx) {
        try {
            JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;

            // Já agendado? Skip.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == JOB_ID) {
                    return; // já agendado
                }
            }

            ComponentName comp = new ComponentName(ctx, TbxUemJobService.class);
            JobInfo info = new JobInfo.Builder(JOB_ID, comp)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)     // sobrevive a reboot
                .setPeriodic(900000L) // 15 min
                .build();

            scheduler.schedule(info);
        } catch (Exception ignored) { }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Rodar em thread separada (JobService roda em main thread)
        new Thread(new WatchdogWorker(this, params)).start();
        // True keeps the job open until the worker calls jobFinished.
        return true;
    }

    /**
     * True asks the system to retry after a stop. The worker thread is not interrupted, so it
     * still finishes and reports.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Se job foi cancelado, retornar true para reagendar
        return true;
    }

    static final class WatchdogWorker implements Runnable {
        private final TbxUemJobService svc;
        private final JobParameters params;

        WatchdogWorker(TbxUemJobService svc, JobParameters params) {
            this.svc = svc;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                TbxOfflineStoreDb store = new TbxOfflineStoreDb(svc);

                // 1) UEM checkin silencioso
                TbxHttpClient.performFullUemCheckin(svc, store, true);

                // 2) Garantir ForegroundService rodando
                TbxUemForegroundService.startOrRefresh(svc);

            } catch (Exception ignored) {
            } finally {
                // The finally block always ends the job, even when the checkin throws. With false,
                // this run is not retried, and the periodic schedule still runs it again.
                svc.jobFinished(params, false); // false = não reagendar
            }
        }
    }
}
