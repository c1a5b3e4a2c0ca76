/*
 * Declares the backend calls an Android agent makes, turned into HTTP requests by the Retrofit
 * client that AgentApiFactory builds. activate is the only call without an Authorization header.
 * Every other call sends the caller's authorization string plus an X-Machine-Id value, but the
 * factory's interceptor replaces that header with its own provider's value on each request. Each
 * method returns a Retrofit Response, so non-2xx statuses come back to be checked rather than
 * thrown, while network failures still throw. For scanUpload, a null jobId makes Retrofit leave
 * that part out of the multipart body.
 */
package ps.extreme.utils.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import ps.extreme.utils.data.model.ActivateRequest
import ps.extreme.utils.data.model.ActivateResponse
import ps.extreme.utils.data.model.EventsRequest
import ps.extreme.utils.data.model.EventsResponse
import ps.extreme.utils.data.model.HeartbeatRequest
import ps.extreme.utils.data.model.HeartbeatResponse
import ps.extreme.utils.data.model.PolicyResponse
import ps.extreme.utils.data.model.ScanUploadResponse
import ps.extreme.utils.data.model.ScannerSyncRequest
import ps.extreme.utils.data.model.ScannerSyncResponse
import ps.extreme.utils.data.model.WatermarkTokenRequest
import ps.extreme.utils.data.model.WatermarkTokenResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * الـEndpoints المطلوبة من الباكند.
 */
interface AgentApi {

    /**
     * Sends the activation code and machine id, and can be called before the caller holds any
     * authorization value.
     */
    @POST("api/agent/activate")
    suspend fun activate(@Body body: ActivateRequest): Response<ActivateResponse>

    /**
     * Heartbeat, events, policy, watermark token, scan upload and scanner sync all take the same
     * two headers, so a new authenticated endpoint should follow that pattern.
     */
    @POST("api/agent/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") authorization: String,
        @Header("X-Machine-Id") machineIdHeader: String,
        @Body body: HeartbeatRequest
    ): Response<HeartbeatResponse>

    @POST("api/agent/events")
    suspend fun events(
        @Header("Authorization") authorization: String,
        @Header("X-Machine-Id") machineIdHeader: String,
        @Body body: EventsRequest
    ): Response<EventsResponse>

    /**
     * A GET has no body, so the machine id also goes out as the machineId query parameter
     * alongside the header.
     */
    @GET("api/agent/policy")
    suspend fun policy(
        @Header("Authorization") authorization: String,
        @Header("X-Machine-Id") machineIdHeader: String,
        @Query("machineId") machineId: String,
    ): Response<PolicyResponse>

    /**
     * The request and reply bodies are serialized by the factory's Json, which encodes default
     * values and ignores unknown reply fields.
     */
    @POST("api/agent/watermark-token")
    suspend fun watermarkToken(
        @Header("Authorization") authorization: String,
        @Header("X-Machine-Id") machineIdHeader: String,
        @Body body: WatermarkTokenRequest
    ): Response<WatermarkTokenResponse>

    /**
     * يرفع ملف الماسح مع المصدر واسم الجهاز ورقم المهمة إلى `/api/agent/scan-upload`.
     */
    @Multipart
    @POST("api/agent/scan-upload")
    suspend fun scanUpload(
        @Header("Authorization") authorization: String,
        @Header("X-Machine-Id") machineIdHeader: String,
        @Part file: MultipartBody.Part,
        @Part("source") source: RequestBody,
        @Part("deviceName") deviceName: RequestBody,
        @Part("jobId") jobId: RequestBody?,
    ): Response<ScanUploadResponse>

    /** ترفع قائمة الأجهزة المتصلة الآن إلى `/api/agent/scanners/sync`. */
    @POST("api/agent/scanners/sync")
    suspend fun syncScanners(
        @Header("Authorization") authorization: String,
        @Header("X-Machine-Id") machineIdHeader: String,
        @Body body: ScannerSyncRequest
    ): Response<ScannerSyncResponse>
}
