/*
 * Declares Retrofit endpoints for file upload, download, document listing and custom pages, all
 * with the CUSTOM_TOKEN_KEY header. The two uploads return an Observable; the rest return a
 * Single.
 */
package ru.brivavia.data.network.services

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

import ru.brivavia.network.response.files.CategoriesResponse
import ru.brivavia.network.response.files.CustomPagesResponse
import ru.brivavia.network.response.files.DocsResponse
import ru.brivavia.network.response.files.FileResponse
import ru.brivavia.network.response.files.TempLinkResponse

interface FilesService {

    @Multipart
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/files/upload_file")
    fun uploadFile(@Part file: MultipartBody.Part): Observable<FileResponse>

    @Multipart
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/videos/upload")
    fun uploadChatVideo(@Part file: MultipartBody.Part): Observable<FileResponse>

    @GET("api/v2/MobileIntranet/FavoritesJson")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getReferences(): Single<CategoriesResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreDocs(@Url url: String): Single<DocsResponse>

    @GET("api/v2/MobileIntranet/custom_pages")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getCustomLinks(@Query("page") page: Int, @Query("page_size") pageSize: Int): Single<CustomPagesResponse>

    /**
     * Each filter is omitted when null, so getDocs(null, null, null) requests all_docs with no
     * query parameters.
     */
    @GET("api/v3/files/all_docs")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getDocs(@Query("parent_folder_id") parentFolderId: Long?,
                @Query("group_id") groupId: Long?,
                @Query("page") page: Int?): Single<DocsResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @Streaming
    fun downloadFile(@Url url: String): Single<Response<ResponseBody>>

    @GET("api/v2/templink/getlink")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getTempLink(@Query("file_id") fileId: String): Single<TempLinkResponse>
}
