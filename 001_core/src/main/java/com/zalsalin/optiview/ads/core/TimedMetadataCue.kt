package com.zalsalin.optiview.ads.core

/**
 * SCTE-35, EMSG, DATERANGE, ID3 등 타임드 메타데이터 cue.
 */
data class TimedMetadataCue(
    /** cue 유형(예: `"scte35"`, `"id3"`, `"eventStream"`, `"dateRange"`). */
    val type: String,

    /** 이 cue가 활성화되기 시작하는 미디어 타임라인 시간(초). */
    val startTime: Double,

    /** cue의 종료 시각(초). 종료 시각이 없으면 nil. */
    val endTime: Double? = null,

    /** cue에 딸린 프레임/속성 키-값 목록. */
    val frames: Map<String, String> = emptyMap(),

    /** 디버그/로깅용 설명 텍스트. */
    val description: String? = null,

    /** 페이로드 미디어 타입. */
    val mimeType: String? = null,

    /** cue 식별자. */
    val id: String? = null,

    /** EMSG `scheme_id_uri`. */
    val schemeIdUri: String? = null,

    /** 메시지 데이터 문자열. */
    val messageData: String? = null,

    /** 원본 페이로드 바이트. */
    val raw: ByteArray? = null,

    /** 펄스의 위상 라벨. */
    val phase: String? = null,

    /** PTS 오프셋. */
    val ptsOffset: Double? = null,
)
