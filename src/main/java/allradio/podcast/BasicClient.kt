package allradio.podcast

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

class BasicClient(var baseUrl:String) {


    private var retrofit: Retrofit? = null

    /**
     * Built once on first access and then reused, so changing baseUrl afterwards does not change the
     * base URL of the returned client.
     */
    val authClient: Retrofit
        get() {
            if (this.retrofit == null) {
                val builder = Retrofit.Builder()
                // Retrofit requires the base URL to end with "/", so one is appended.
                builder.baseUrl("$baseUrl/")
                    .client(
                        OkHttpClient().newBuilder().readTimeout(60, TimeUnit.SECONDS)
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .build()
                    )
                builder.addConverterFactory(SimpleXmlConverterFactory.create())
                this.retrofit = builder.build()
            }
            return this.retrofit!!
        }



}
