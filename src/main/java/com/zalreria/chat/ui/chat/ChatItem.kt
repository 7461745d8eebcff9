package com.zalreria.chat.ui.chat

import com.zalreria.chat.data.model.MessageKind
import com.zalreria.chat.data.model.SendStatus
import com.zalreria.chat.data.model.User

/** 화면에 그릴 한 말풍선. 서버 메시지 + 아직 전송 중인 임시 메시지를 통일해서 담는다. */
data class ChatItem(
    val clientId: String,
    val mine: Boolean,
    val kind: MessageKind,
    val text: String?,            // 텍스트 본문 / 미디어 캡션
    val sentAt: Long?,            // null = 서버 확정 전 임시 메시지
    val recalled: Boolean,
    val status: SendStatus?,      // 전송 중/실패 표시용
    val errorCode: String? = null,
    // 전송 실패라도 실제로는 서버에 저장됐을 수 있는 경우.
    val maybeOnServer: Boolean = false,
    // 다시 연결되면 재전송할 항목인지.
    val retryOnReconnect: Boolean = false,
    // 상대가 이 내 메시지를 읽었는지.
    val read: Boolean = false,
    val mediaId: Long? = null,
    val localMediaPath: String? = null,
    val durationMs: Long? = null,
    val uploading: Boolean = false,
    val replyToId: String? = null,
    val quote: QuotedMessage? = null,
    val stickerId: String? = null,
    val secret: Boolean = false,        // 보안 메시지 여부
    // 시스템 메시지일 때만 세팅. null = 일반 메시지. 그룹핑에서 제외된다.
    val systemText: String? = null,
    // 만료 시각(ms). null ⇒ 타이머 없음.
    val expiresAt: Long? = null,
    // 보낸 사람 id.
    val senderId: Long? = null,
    val sender: User? = null,           // 보낸 사람 정보
    // 단체방 메시지 여부.
    val group: Boolean = false,
)
