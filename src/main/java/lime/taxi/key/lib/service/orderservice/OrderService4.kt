package lime.taxi.key.lib.service.orderservice

/**
 * Order service subtype whose serviceId is always the fixed value 104.
 */
class OrderService4: OrderServiceBase() {
    override val serviceId: Int?
        get() = 104
}
