/*
 * Builds the AgentApi client. It normalizes the base URL, adds an interceptor that stamps common
 * headers on every request, and sets logging by build type. It also wires in a kotlinx Json
 * converter, whose instance other code can reuse through getJson.
 */
package ps.extreme.utils.data.api

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import ps.extreme.utils.BuildConfig
import retrofit2.Retrofit

object AgentApiFactory {

    /** إعدادات JSON: تجاهل الحقول المجهولة + وضع متساهل + ترميز القيم الافتراضية. */
    private val json = Json {
        // Lets server replies with extra fields still decode instead of failing.
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * ينشئ واجهة Retrofit لعنوان سيرفر معين.
     * يُرسل User-Agent و Accept و X-Machine-Id (من `machineIdProvider`) مع كل طلب.
     */
    fun create(
        baseUrl: String,
        machineIdProvider: () -> String,
    ): AgentApi {
        val normalizedBase = baseUrl.trim().trimEnd('/') + "/"

        // machineIdProvider is called on every request, and header() replaces any X-Machine-Id the
        // AgentApi method already set.
        val interceptor = Interceptor { chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent", "ExtremeUtils-Android/1.0.24")
                .header("Accept", "application/json")
                .header("X-Machine-Id", machineIdProvider())
                .build()
            chain.proceed(req)
        }

        // BASIC logs only request and response lines, never headers or bodies, and only in debug
        // builds.
        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .addInterceptor(logging)
            .build()

        return Retrofit.Builder()
            .baseUrl(normalizedBase)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AgentApi::class.java)
    }

    fun getJson(): Json = json
}
